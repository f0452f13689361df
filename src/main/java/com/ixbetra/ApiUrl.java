/*
 * Builds the web API's addresses by appending each call's name to one shared base address. The
 * base is a static field read once, when the class loads, from the ixbetra.api property. Every
 * address is an instance field, so its value is fixed when an ApiUrl is constructed.
 */
package com.ixbetra;

/**
 * Addresses of the web API. Each one is the base address plus the call's name, so a run or a test
 * points the whole app at a server by setting base_url (or the system property ixbetra.api)
 * before a screen is opened.
 */
public class ApiUrl {

    public static String base_url = System.getProperty("ixbetra.api", "http://localhost:8080/");

    /**
     * Each address is computed once per instance from base_url's value at construction, so an
     * ApiUrl made before base_url changes keeps the old server's addresses.
     */
    public String url_message_list = base_url + "message_list";
    public String url_message_new_add = base_url + "message_new_add";
    public String url_objection_answer = base_url + "objection_answer";
    public String url_objection_list = base_url + "objection_list";
    public String url_objection_show = base_url + "objection_show";
    public String url_pay_balance = base_url + "pay_balance";
    public String url_pay_debugging = base_url + "pay_debugging";
    public String url_pay_request_balance = base_url + "pay_request_balance";
    public String url_report_box_question = base_url + "report_box_question";
    public String url_report_list_test = base_url + "report_list_test";
    public String url_report_load_data = base_url + "report_load_data";
    public String url_report_load_group = base_url + "report_load_group";
    public String url_report_load_lesson = base_url + "report_load_lesson";
    public String url_report_load_student = base_url + "report_load_student";
    public String url_report_result_exam = base_url + "report_result_exam";
    public String url_report_result_test = base_url + "report_result_test";
    public String url_report_result_test_custom = base_url + "report_result_test_custom";
    public String url_report_result_test_full = base_url + "report_result_test_full";
    public String url_report_test_question_analize_question = base_url + "report_test_question_analize_question";
    public String url_report_test_question_load_question = base_url + "report_test_question_load_question";
    public String url_report_test_question_load_test = base_url + "report_test_question_load_test";
    public String url_report_test_result = base_url + "report_test_result";
    public String url_ticket_load_group_student = base_url + "ticket_load_group_student";
    public String url_user_change_group = base_url + "user_change_group";
    public String url_user_delete = base_url + "user_delete";
    public String url_user_details = base_url + "user_details";
    public String url_user_edit_group = base_url + "user_edit_group";
    public String url_user_group_list = base_url + "user_group_list";
    public String url_user_group_load = base_url + "user_group_load";
    public String url_user_list = base_url + "user_list";
    public String url_user_online = base_url + "user_online";
}
