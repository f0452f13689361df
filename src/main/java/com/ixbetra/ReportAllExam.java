/*
 * Searches exam reports on a server and drills into per-student details, sending every Volley POST
 * with the username and password that onCreateView reads once from the local database. The search
 * button opens a dialog whose spinners cascade from test type to lessons or groups and then to
 * students. Each response fills a shared pair of id and label array fields, and the next listener
 * reads that pair by spinner position. The dialog's search button passes the chosen ids to
 * load_data_search, which fills the result list. Each result row's buttons then open
 * load_question_box, which shows server HTML in a WebView, or load_tests, which lists the
 * student's exams and links each one to ResultExam.
 */
package com.ixbetra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportAllExam extends Fragment {

    /**
     * Holds every endpoint URL used below. Each request reads its URL field at the moment the
     * request is built, not when the fragment is created.
     */
    ApiUrl apiUrl = new ApiUrl();

    private Button btn_search;
    private ListView list_result;
    ListView listView;
    /**
     * Each dialog field is reassigned whenever its method opens a new dialog. Listeners built
     * inside those methods read the field when they run, so they act on the most recently opened
     * instance.
     */
    private Dialog dialog_question_box;
    private Dialog dialog_list_test;
    private Dialog dialog_test_data;
    /**
     * Created in load_data_search only after its request is queued. The listeners can still
     * dismiss it through this field because Volley delivers responses on the main thread, after
     * that method has returned.
     */
    ProgressDialog dialog_load;
    private Dialog di;

    /**
     * Parallel arrays for the search result list: index i in every array describes the same
     * student row. They are sized from the response length in load_data_search and read by
     * CustomList_test, the row buttons and the row click toast.
     */
    private String[]
            arr_test_student_id, arr_test_student_name, arr_test_group, arr_test_count_test,
            arr_test_field_student;

    /**
     * The arr_ts_* arrays are parallel arrays for one student's exam list in load_tests. Each
     * sp_id_* and sp_value_* pair belongs to one search spinner: sp_id_x[i] is the id sent to the
     * server for the label shown at position i.
     */
    private String[]
            arr_ts_exam_id, arr_ts_test_id, arr_ts_test_name, arr_ts_date_exam, arr_ts_time_answer,
            arr_ts_lesson, arr_ts_result_n, arr_ts_result_p, sp_id_test_type, sp_id_lesson, sp_id_group,
            sp_id_student, sp_value_group, sp_value_test_type, sp_value_lesson, sp_value_student;

    /**
     * Used only in onCreateView, where it is opened to read the saved credentials and closed right
     * afterwards.
     */
    DbHelper mydb;

    /**
     * One queue for the fragment, built in onCreateView. Every request in this class is added to
     * it, so it must exist before any click handler runs.
     */
    private RequestQueue requestQueue;
    /**
     * Holds only the most recently built request. Each network call overwrites it after the
     * previous request is already in the queue, so earlier requests still complete and deliver
     * their responses.
     */
    private StringRequest request;
    /**
     * Only load_tests writes these two fields, and they keep the last parsed exam-list response.
     */
    private JSONObject jsonObject;
    private JSONArray jsonArray1;

    /**
     * Refreshed on every isNetworkAvailable call and read nowhere else.
     */
    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;


    /**
     * The idd_* values follow the spinner cascade and feed the group and student requests. The
     * id_* values are what the dialog's search button last sent. last_type_test is kept from
     * load_data_search so load_tests can send the same type. The code treats the string "0" as
     * nothing selected, so a request sends "0" for any level the user has not chosen.
     */
    private String last_type_test = "test", idd_group = "0", idd_type_test = "0", idd_lesson = "0",
            id_type_search = "0", id_stu = "0", id_grp = "0", id_lsn = "0";
    /**
     * Filled once in onCreateView and put into every POST body built below.
     */
    private String username, password;
    /**
     * Reset to 0 each time the search dialog opens and set to 1 once a student list has been
     * parsed.
     */
    int check_student = 0;

    /**
     * Inflates the report layout, builds the request queue and loads the credentials. Every
     * request reads requestQueue, username and password, so all three are set before the search
     * button listener is attached.
     */
    @SuppressLint("RestrictedApi")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.list_report_main, container, false);
        btn_search = rootView.findViewById(R.id.btn_search);
        list_result = rootView.findViewById(R.id.list);

        //Volley config
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            HurlStack hurlStack;
            // If either exception is thrown while building the factory, the code falls back to a
            // plain HurlStack so the queue is still created.
            try {
                hurlStack = new HurlStack(null, new TLSSocketFactory());
            } catch (KeyManagementException e1) {
                e1.printStackTrace();
                hurlStack = new HurlStack();
            } catch (NoSuchAlgorithmException e1) {
                e1.printStackTrace();
                hurlStack = new HurlStack();
            }
            requestQueue = Volley.newRequestQueue(getActivity(), hurlStack);
        } else {
            requestQueue = Volley.newRequestQueue(getActivity());
        }

        //username password query
        mydb = new DbHelper(getActivity());
        // Column 1 is read as the username and column 2 as the password. The cursor must already
        // be on a row, because getString on a cursor that is still before its first row throws.
        Cursor k = mydb.query_user();
        username = k.getString(1);
        password = k.getString(2);
        k.close();
        mydb.close();

        // A tap on a result row only shows a toast with that row's student id followed by "=". The
        // detail dialogs are opened from the buttons inside each row.
        list_result.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Toast.makeText(getActivity(),"" + arr_test_student_id[i] +"=",Toast.LENGTH_LONG).show();
            }
        });

        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_load_data();
            }
        });
        return rootView;
    }
    private void dialog_load_data() {
        dialog_test_data = new Dialog(getActivity());
        dialog_test_data.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_test_data.setContentView(R.layout.dialog_search_test);

        final ProgressBar prg_load_lesson = dialog_test_data.findViewById(R.id.pg_lesson);
        final ProgressBar prg_load_group = dialog_test_data.findViewById(R.id.pg_group);
        final ProgressBar prg_load_student = dialog_test_data.findViewById(R.id.pg_student);
        final ProgressBar prg_test_type = dialog_test_data.findViewById(R.id.pg_test_type);

        final LinearLayout ln_group = dialog_test_data.findViewById(R.id.ln_group);
        final LinearLayout ln_student = dialog_test_data.findViewById(R.id.ln_student);
        final LinearLayout ln_lesson = dialog_test_data.findViewById(R.id.ln_lesson);

        final Spinner sp_lesson = dialog_test_data.findViewById(R.id.sp_lesson);
        final Spinner sp_test_type = dialog_test_data.findViewById(R.id.sp_test_type);
        final Spinner sp_group = dialog_test_data.findViewById(R.id.sp_group);
        final Spinner sp_student = dialog_test_data.findViewById(R.id.sp_student);

        final ProgressBar prg_load = dialog_test_data.findViewById(R.id.prg_load_test_data);
        final TextView txt_title_search = dialog_test_data.findViewById(R.id.txt_title_search);

        // The loading bar stays visible until the test types arrive or the request fails.
        prg_load.setVisibility(View.VISIBLE);

        // Clearing every spinner array makes the later null checks fall back to "0" for any level
        // not loaded in this dialog. Without it, the dialog would reuse ids left over from a
        // previous search.
        sp_id_test_type = sp_id_lesson = sp_id_group = sp_value_test_type = sp_value_lesson =
                sp_value_group = sp_value_student = sp_id_student = null;
        check_student = 0;

        // When offline, no test types are loaded and the restart dialog is shown. The search
        // dialog is still built and shown below, with an empty test-type spinner.
        if (isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_report_load_data,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            // A null body shows a toast and leaves the loading bar visible.
                            if (s != null) {
                                try {
                                    int count;
                                    JSONObject jsonObject = new JSONObject(s);
                                    // Expects a "response_type_test" array of objects with "id"
                                    // and "title". Entry i becomes the id and the label at spinner
                                    // position i. A missing key throws JSONException, which hides
                                    // the bar and shows the same toast as a network failure.
                                    JSONArray jsonArray = jsonObject.getJSONArray("response_type_test");
                                    count = jsonArray.length();

                                    sp_id_test_type = new String[count];
                                    sp_value_test_type = new String[count];

                                    for (int i = 0; i < count; i++) {
                                        JSONObject jo = jsonArray.getJSONObject(i);

                                        sp_id_test_type[i] = jo.getString("id");
                                        sp_value_test_type[i] = jo.getString("title");
                                    }

                                    sp_test_type.setAdapter(new Sp_TestType_ar(getActivity(),
                                            R.layout.sp_search_test, sp_value_test_type));

                                    // On success the dialog's title text is replaced with a fixed
                                    // prompt and the bar is hidden.
                                    txt_title_search.setText("حداقل یکی از موارد زیر را انتخاب نمایید");
                                    prg_load.setVisibility(View.INVISIBLE);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    prg_load.setVisibility(View.INVISIBLE);
                                    Toast.makeText(getActivity(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getActivity(), "هیچ موردی پیدا نشد", Toast.LENGTH_LONG).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            prg_load.setVisibility(View.INVISIBLE);
                            Toast.makeText(getActivity(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    // Only the credentials are sent for the test-type list.
                    Map<String, String> params = new HashMap<>();
                    params.put("username", username);
                    params.put("password", password);
                    return params;
                }
            };
            // The dialog keeps being built while this request is in flight. The spinner listeners
            // below are attached before any response can arrive, because responses are delivered
            // on the main thread.
            requestQueue.add(request);
        } else {
            dialog_connection();
        }

        // Picks the next level from the selected type id. "0" hides the lesson row. "test" or
        // "custom" loads lessons for that type. Any other id skips lessons and loads groups
        // directly, sending whatever idd_lesson last held, which stays "0" until a lesson has been
        // chosen at some point.
        sp_test_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                // position indexes sp_id_test_type, which the test-type response fills before it
                // sets the adapter that makes this listener fire.
                final String test_type_search = sp_id_test_type[position];
                if (!test_type_search.equals("0")) {
                    if (test_type_search.equals("test") || test_type_search.equals("custom")) {
                        if (isNetworkAvailable()) {
                            request = new StringRequest(Request.Method.POST, apiUrl.url_report_load_lesson,
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String s) {
                                            try {
                                                int count;
                                                JSONObject jsonObject = new JSONObject(s);
                                                // The server signals an empty result by setting the
                                                // first entry's id to the string "false" and putting
                                                // text in its message field. That text is toasted
                                                // instead of filling the spinner. An empty array
                                                // makes getJSONObject(0) throw, and that exception
                                                // is only logged.
                                                JSONArray jsonArray = jsonObject.getJSONArray("response_lesson");
                                                JSONObject j = jsonArray.getJSONObject(0);
                                                if (!j.getString("id").equals("false")) {
                                                    count = jsonArray.length();

                                                    sp_id_lesson = new String[count];
                                                    sp_value_lesson = new String[count];

                                                    for (int i = 0; i < count; i++) {
                                                        JSONObject jo = jsonArray.getJSONObject(i);

                                                        sp_id_lesson[i] = jo.getString("id");
                                                        sp_value_lesson[i] = jo.getString("title");
                                                    }
                                                    sp_lesson.setAdapter(new Sp_Lesson_ar(getActivity(),
                                                            R.layout.sp_search_test, sp_value_lesson));
                                                } else {
                                                    Toast.makeText(getActivity(), j.getString("message"), Toast.LENGTH_LONG).show();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            // These visibility changes run after both the success
                                            // path and the JSON-failure path, so the lesson row is
                                            // shown even when parsing failed.
                                            prg_test_type.setVisibility(View.GONE);
                                            ln_lesson.setVisibility(View.VISIBLE);
                                            prg_load_lesson.setVisibility(View.GONE);
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            prg_test_type.setVisibility(View.GONE);
                                            prg_load_lesson.setVisibility(View.GONE);
                                            Toast.makeText(getActivity(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                                        }
                                    }
                            ) {
                                @Override
                                protected Map<String, String> getParams() {
                                    Map<String, String> params = new HashMap<>();
                                    params.put("username", username);
                                    params.put("password", password);
                                    params.put("test_type", test_type_search);
                                    return params;
                                }
                            };
                            requestQueue.add(request);
                            // The bars are shown right after queueing. The response is delivered
                            // later on the main thread, so even a very fast reply hides them after
                            // this line has run, never before.
                            prg_test_type.setVisibility(View.VISIBLE);
                            prg_load_lesson.setVisibility(View.VISIBLE);

                        } else {
                            // When offline this path only shows a toast. It does not open the
                            // restart dialog.
                            Toast.makeText(getActivity(), "اتصال به اینترنت برقرار نیست", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (isNetworkAvailable()) {
                            request = new StringRequest(Request.Method.POST, apiUrl.url_report_load_group,
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String s) {
                                            try {
                                                int count;
                                                JSONObject jsonObject = new JSONObject(s);
                                                JSONArray jsonArray = jsonObject.getJSONArray("response_group");
                                                JSONObject j = jsonArray.getJSONObject(0);
                                                if (!j.getString("id").equals("false")) {
                                                    count = jsonArray.length();

                                                    sp_id_group = new String[count];
                                                    sp_value_group = new String[count];

                                                    for (int i = 0; i < count; i++) {
                                                        JSONObject jo = jsonArray.getJSONObject(i);

                                                        sp_id_group[i] = jo.getString("id");
                                                        sp_value_group[i] = jo.getString("title");
                                                    }
                                                    sp_group.setAdapter(new Sp_Group_ar(getActivity(),
                                                            R.layout.sp_search_test, sp_value_group));
                                                } else {
                                                    Toast.makeText(getActivity(), j.getString("message"), Toast.LENGTH_LONG).show();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            // Types that load groups directly show the group row
                                            // and hide the lesson row, since no lesson applies to
                                            // them.
                                            ln_group.setVisibility(View.VISIBLE);
                                            ln_lesson.setVisibility(View.GONE);
                                            prg_load_group.setVisibility(View.GONE);
                                            prg_test_type.setVisibility(View.GONE);
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            prg_load_group.setVisibility(View.GONE);
                                            prg_test_type.setVisibility(View.GONE);
                                            Toast.makeText(getActivity(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                                        }
                                    }
                            ) {
                                @Override
                                protected Map<String, String> getParams() {
                                    Map<String, String> params = new HashMap<>();
                                    params.put("username", username);
                                    params.put("password", password);
                                    params.put("lesson_id", idd_lesson);
                                    return params;
                                }
                            };
                            requestQueue.add(request);
                            prg_test_type.setVisibility(View.VISIBLE);
                            prg_load_group.setVisibility(View.VISIBLE);

                        } else {
                            Toast.makeText(getActivity(), "اتصال به اینترنت برقرار نیست", Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Choosing the "0" entry hides the lesson row but leaves any group or student
                    // rows as they were.
                    ln_lesson.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Stores the selected lesson id in idd_lesson and, unless it is "0", loads the groups for
        // it. A "0" selection hides the group row. When the lesson array is missing or empty,
        // idd_lesson falls back to "0".
        sp_lesson.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                if (sp_id_lesson != null) {
                    if (sp_id_lesson.length > 0) {
                        // The spinner's selected position is the same as i here, so either one
                        // indexes the lesson that was just chosen.
                        idd_lesson = sp_id_lesson[sp_lesson.getSelectedItemPosition()];
                        if (!idd_lesson.equals("0")) {
                            if (isNetworkAvailable()) {
                                request = new StringRequest(Request.Method.POST, apiUrl.url_report_load_group,
                                        new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String s) {
                                                try {
                                                    int count;
                                                    JSONObject jsonObject = new JSONObject(s);
                                                    JSONArray jsonArray = jsonObject.getJSONArray("response_group");
                                                    JSONObject j = jsonArray.getJSONObject(0);
                                                    if (!j.getString("id").equals("false")) {
                                                        count = jsonArray.length();

                                                        sp_id_group = new String[count];
                                                        sp_value_group = new String[count];

                                                        for (int i = 0; i < count; i++) {
                                                            JSONObject jo = jsonArray.getJSONObject(i);

                                                            sp_id_group[i] = jo.getString("id");
                                                            sp_value_group[i] = jo.getString("title");
                                                        }
                                                        sp_group.setAdapter(new Sp_Group_ar(getActivity(),
                                                                R.layout.sp_search_test, sp_value_group));
                                                    } else {
                                                        Toast.makeText(getActivity(), j.getString("message"), Toast.LENGTH_LONG).show();
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                // Unlike the direct-group path, this leaves the
                                                // lesson row visible, so both choices stay on
                                                // screen.
                                                ln_group.setVisibility(View.VISIBLE);
                                                prg_load_group.setVisibility(View.GONE);
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                prg_load_group.setVisibility(View.GONE);
                                                Toast.makeText(getActivity(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                                            }
                                        }
                                ) {
                                    @Override
                                    protected Map<String, String> getParams() {
                                        Map<String, String> params = new HashMap<>();
                                        params.put("username", username);
                                        params.put("password", password);
                                        params.put("lesson_id", idd_lesson);
                                        return params;
                                    }
                                };
                                requestQueue.add(request);
                                prg_load_group.setVisibility(View.VISIBLE);

                            } else {
                                Toast.makeText(getActivity(), "اتصال به اینترنت برقرار نیست", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // A lesson id of "0" hides the group row without sending a request.
                            ln_group.setVisibility(View.GONE);
                        }
                    } else {
                        idd_lesson = "0";
                    }
                } else {
                    idd_lesson = "0";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Recomputes all three cascade ids from the current spinner positions instead of trusting
        // the stored values, then loads students only when a test type is chosen. For example,
        // type "test", lesson "12" and group "3" post test_type=test, group=3 and lesson_id=12. If
        // lessons were not loaded in this dialog, sp_id_lesson is null and lesson_id is sent as
        // "0".
        sp_group.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // i is this spinner's own position, so it indexes the group array whose adapter
                // triggered the call. An empty array gives "0".
                if (sp_id_group.length > 0 && sp_id_group != null) {
                    idd_group = sp_id_group[i];
                } else {
                    idd_group = "0";
                }

                if (sp_id_test_type != null) {
                    if (sp_id_test_type.length > 0) {
                        idd_type_test = sp_id_test_type[sp_test_type.getSelectedItemPosition()];
                    } else {
                        idd_type_test = "0";
                    }
                } else {
                    idd_type_test = "0";
                }

                if (sp_id_lesson != null) {
                    if (sp_id_lesson.length > 0) {
                        idd_lesson = sp_id_lesson[sp_lesson.getSelectedItemPosition()];
                    } else {
                        idd_lesson = "0";
                    }
                } else {
                    idd_lesson = "0";
                }

                if (!idd_type_test.equals("0")) {
                    if (isNetworkAvailable()) {
                        request = new StringRequest(Request.Method.POST, apiUrl.url_report_load_student,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String s) {
                                        try {
                                            int count;
                                            JSONObject jsonObject = new JSONObject(s);
                                            // Students use the "fullname" field as their label
                                            // rather than "title". Like the other lists, a first
                                            // entry whose id is "false" carries a message instead
                                            // of data.
                                            JSONArray jsonArray = jsonObject.getJSONArray("response_student");
                                            JSONObject j = jsonArray.getJSONObject(0);
                                            if (!j.getString("id").equals("false")) {
                                                count = jsonArray.length();

                                                sp_id_student = new String[count];
                                                sp_value_student = new String[count];

                                                for (int i = 0; i < count; i++) {
                                                    JSONObject jo = jsonArray.getJSONObject(i);

                                                    sp_id_student[i] = jo.getString("id");
                                                    sp_value_student[i] = jo.getString("fullname");
                                                }
                                                check_student = 1;
                                                sp_student.setAdapter(new Sp_Student_ar(getActivity(),
                                                        R.layout.sp_search_test, sp_value_student));
                                            } else {
                                                Toast.makeText(getActivity(), j.getString("message"), Toast.LENGTH_LONG).show();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        ln_student.setVisibility(View.VISIBLE);
                                        prg_load_student.setVisibility(View.GONE);
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        prg_load_student.setVisibility(View.GONE);
                                        Toast.makeText(getActivity(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                                    }
                                }
                        ) {
                            @Override
                            protected Map<String, String> getParams() {
                                Map<String, String> params = new HashMap<>();
                                params.put("username", username);
                                params.put("password", password);
                                params.put("test_type", idd_type_test);
                                params.put("group", idd_group);
                                params.put("lesson_id", idd_lesson);
                                return params;
                            }
                        };
                        requestQueue.add(request);
                        prg_load_student.setVisibility(View.VISIBLE);
                    } else {
                        // When offline this path opens the restart dialog, whereas the lesson and
                        // group paths only show a toast.
                        dialog_connection();
                    }
                } else {
                    // Without a test type, the student row is hidden and no request is made.
                    ln_student.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        Button btn_search_advance = dialog_test_data.findViewById(R.id.btn_search_advance);
        ImageView img_close = dialog_test_data.findViewById(R.id.img_di_close);

        // The close icon dismisses the dialog without searching, so the result list keeps its
        // previous contents.
        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_test_data.dismiss();
            }
        });

        // Starts every id at "0", then replaces each one with the id at its spinner's current
        // position if that level's array was loaded in this dialog. Levels that were never loaded
        // stay "0". Only the test type is required: if it is still "0", a toast is shown and the
        // dialog stays open.
        btn_search_advance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                id_type_search = "0";
                id_lsn = "0";
                id_stu = "0";
                id_grp = "0";

                if (sp_id_test_type != null && sp_id_test_type.length > 0) {
                    id_type_search = sp_id_test_type[sp_test_type.getSelectedItemPosition()];
                }

                if (sp_id_lesson != null && sp_id_lesson.length > 0) {
                    id_lsn = sp_id_lesson[sp_lesson.getSelectedItemPosition()];
                }

                if (sp_id_group != null && sp_id_group.length > 0) {
                    id_grp = sp_id_group[sp_group.getSelectedItemPosition()];
                }

                if (sp_id_student != null && sp_id_student[sp_student.getSelectedItemPosition()] != null && sp_id_student.length > 0) {
                    id_stu = sp_id_student[sp_student.getSelectedItemPosition()];
                }

                if (!id_type_search.equals("0")) {
                    // The search is started before this dialog is dismissed, so the progress
                    // dialog from load_data_search is already showing when this one closes.
                    load_data_search(id_type_search, id_lsn, id_grp, id_stu);
                    dialog_test_data.dismiss();
                } else {
                    Toast.makeText(getActivity(), "لطفا نوع آزمون را انتخاب کنید", Toast.LENGTH_LONG).show();
                }
            }
        });
        // Back or an outside tap also closes the dialog, with the same effect as the close icon.
        dialog_test_data.setCancelable(true);
        dialog_test_data.show();
    }


    /**
     * Picks the result endpoint from the test type, posts the filters and replaces the main list
     * with one row per returned student. For example, "custom" uses url_report_result_test_custom
     * and "test_full" uses url_report_result_test_full. Any other type, such as one that loads
     * groups directly, falls back to url_report_result_test but is still sent as typetest.
     */
    public void load_data_search(final String test_type, final String lesson_id, final String group_id,
                                 final String student_id) {
        String test_url;
        // Stored before the request is made, so load_tests later asks for exams of this type even
        // if this search fails.
        last_type_test = test_type;

        if (test_type.equals("test")) {
            test_url = apiUrl.url_report_result_test;
        } else if (test_type.equals("custom")) {
            test_url = apiUrl.url_report_result_test_custom;
        } else if (test_type.equals("test_full")) {
            test_url = apiUrl.url_report_result_test_full;
        } else {
            test_url = apiUrl.url_report_result_test;
        }

        if (isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, test_url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            try {
                                int count;
                                JSONObject jsonObject = new JSONObject(s);
                                // Each entry must carry student_id, student_name, group,
                                // count_test and field. If the first entry's student_id is
                                // "false", there are no rows: its message is toasted and the
                                // previous list stays on screen.
                                JSONArray jsonArray = jsonObject.getJSONArray("response_test");
                                JSONObject j = jsonArray.getJSONObject(0);

                                if (!j.getString("student_id").equals("false")) {
                                    count = jsonArray.length();

                                    arr_test_student_id = new String[count];
                                    arr_test_student_name = new String[count];
                                    arr_test_group = new String[count];
                                    arr_test_count_test = new String[count];
                                    arr_test_field_student = new String[count];

                                    for (int i = 0; i < count; i++) {

                                        JSONObject jo = jsonArray.getJSONObject(i);
                                        arr_test_student_id[i] = jo.getString("student_id");
                                        arr_test_student_name[i] = jo.getString("student_name");
                                        arr_test_group[i] = jo.getString("group");
                                        arr_test_count_test[i] = jo.getString("count_test");
                                        arr_test_field_student[i] = jo.getString("field");
                                    }
                                    // The adapter receives the same arrays held in the fields, so
                                    // row buttons that read arr_test_student_id see the ids from
                                    // this result.
                                    CustomList_test adapter = new CustomList_test(getActivity(),
                                            arr_test_student_id, arr_test_student_name, arr_test_group,
                                            arr_test_count_test, arr_test_field_student);
                                    list_result.setAdapter(adapter);

                                } else {
                                    Toast.makeText(getActivity(), j.getString("message"), Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Dismissed on success and on JSON failure alike, so the progress
                            // dialog never stays open after a reply.
                            dialog_load.dismiss();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dialog_load.dismiss();
                            Toast.makeText(getActivity(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("username", username);
                    params.put("password", password);
                    params.put("typetest", test_type);
                    params.put("lesson_id", lesson_id);
                    params.put("student_id", student_id);
                    params.put("group", group_id);

                    return params;
                }
            };
            requestQueue.add(request);
            // The cancel button only hides the progress dialog. The queued request is not
            // cancelled, so its listener can still replace the list later.
            dialog_load = new ProgressDialog(getActivity());
            dialog_load.setMessage("در حال بارگذاری");
            dialog_load.setCancelable(false);
            dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "لغو", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog_load.dismiss();
                }
            });
            // Not cancelable by back or outside taps, so the cancel button or a reply is the only
            // way the dialog closes.
            dialog_load.show();

        } else {
            dialog_connection();
        }
    }

    /**
     * Opens a dialog whose WebView shows server-supplied HTML for one student. The reply's message
     * field is inserted into a page that loads a font from the app's assets, right-aligns text and
     * limits images to the view's width. A success value other than "true" shows the message in
     * the loading text instead.
     */
    public void load_question_box(final String student_id) {
        dialog_question_box = new Dialog(getActivity());
        dialog_question_box.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_question_box.setContentView(R.layout.dialog_analze_question);
        final WebView mywebview = dialog_question_box.findViewById(R.id.wb_analize);
        // JavaScript is enabled, so any scripts in the server's HTML run inside this view.
        mywebview.getSettings().setJavaScriptEnabled(true);

        final LinearLayout ln_box_load = dialog_question_box.findViewById(R.id.lnl_box_load);
        final TextView tv_title_loading = dialog_question_box.findViewById(R.id.txt_title_search);
        final TextView tv_title_dialog = dialog_question_box.findViewById(R.id.tv_title_dialog);

        ln_box_load.setVisibility(View.VISIBLE);
        tv_title_dialog.setText("نمایش جعبه مرور");

        if (isNetworkAvailable()) {
            tv_title_loading.setVisibility(View.VISIBLE);
            request = new StringRequest(Request.Method.POST, apiUrl.url_report_box_question,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            try {
                                JSONObject jsonObject = new JSONObject(s);
                                if (jsonObject.getString("success").equals("true")) {
                                    String html = "<html><head><style type=\"text/css\">" +
                                            "@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}" +
                                            "body,p,span {font-family: MyFont;font-size:small;text-align:right;}" +
                                            "img {max-width: 100% !important;height: auto;}" +
                                            "</style></head><body>";

                                    html += jsonObject.getString("message") + "</body></html>";

                                    mywebview.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
                                    ln_box_load.setVisibility(View.GONE);
                                } else {
                                    ln_box_load.setVisibility(View.VISIBLE);
                                    tv_title_loading.setText(jsonObject.getString("message"));
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a network failure only the loading text changes, and the loading
                            // box stays visible.
                            tv_title_loading.setText("اتصال به سرور با مشکل مواجه شد.");
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("username", username);
                    params.put("password", password);
                    params.put("student_id", student_id);
                    return params;
                }
            };
            // Each attempt may wait 50000 ms, with Volley's default retry count and backoff
            // multiplier. The other requests in this class keep Volley's default policy.
            request.setRetryPolicy(new DefaultRetryPolicy(50000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            requestQueue.add(request);
        } else {
            // When offline, the dialog is dismissed before it was ever shown and the method
            // returns early, so the close icon is never wired up for it.
            dialog_question_box.dismiss();
            dialog_connection();
            return;
        }

        ImageView img_close = dialog_question_box.findViewById(R.id.img_di_close);

        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_question_box.dismiss();
            }
        });
        dialog_question_box.setCancelable(true);
        // Shown only after the request is queued, with the loading box visible until the reply
        // arrives.
        dialog_question_box.show();

    }

    /**
     * Shows a dialog listing one student's exams, filtered by the type of the last search and by
     * the lesson stored in idd_lesson. Tapping an exam opens ResultExam with that row's exam_id.
     * Unlike load_question_box, the dialog still opens when offline, showing only its loading box
     * alongside the restart dialog.
     */
    public void load_tests(final String student_id) {
        dialog_list_test = new Dialog(getActivity());
        dialog_list_test.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_list_test.setContentView(R.layout.dialog_discount_details);
        final ListView listView_lesson = dialog_list_test.findViewById(R.id.list);
        final LinearLayout ln_box_load = dialog_list_test.findViewById(R.id.lnl_box_load);
        final TextView tv_title_loading = dialog_list_test.findViewById(R.id.txt_title_search);
        final TextView tv_title_dialog = dialog_list_test.findViewById(R.id.tv_title_dialog);

        ln_box_load.setVisibility(View.VISIBLE);
        tv_title_dialog.setText("لیست آزمون ها");

        // The click reads arr_ts_exam_id, so it depends on the response below having filled the
        // list. Position i maps to the same index in every arr_ts_* array.
        listView_lesson.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(getActivity(), ResultExam.class);
                intent.putExtra("exam_id", arr_ts_exam_id[i]);
                startActivity(intent);
            }
        });
        if (isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_report_list_test,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String s) {
                            try {
                                int count;
                                jsonObject = new JSONObject(s);
                                jsonArray1 = jsonObject.getJSONArray("response_user_test");
                                count = jsonArray1.length();

                                JSONObject j = jsonArray1.getJSONObject(0);

                                // The empty marker here is test_id. Each entry supplies exam_id,
                                // test_id, test_name, date_exam, time_answer, lesson, result_n and
                                // result_p.
                                if (!j.getString("test_id").equals("false")) {
                                    arr_ts_exam_id = new String[count];
                                    arr_ts_test_id = new String[count];
                                    arr_ts_test_name = new String[count];
                                    arr_ts_date_exam = new String[count];
                                    arr_ts_time_answer = new String[count];
                                    arr_ts_lesson = new String[count];
                                    arr_ts_result_n = new String[count];
                                    arr_ts_result_p = new String[count];

                                    for (int i = 0; i < count; i++) {
                                        JSONObject jo = jsonArray1.getJSONObject(i);

                                        arr_ts_exam_id[i] = jo.getString("exam_id");
                                        arr_ts_test_id[i] = jo.getString("test_id");
                                        arr_ts_test_name[i] = jo.getString("test_name");
                                        arr_ts_date_exam[i] = jo.getString("date_exam");
                                        arr_ts_time_answer[i] = jo.getString("time_answer");
                                        arr_ts_lesson[i] = jo.getString("lesson");
                                        arr_ts_result_n[i] = jo.getString("result_n");
                                        arr_ts_result_p[i] = jo.getString("result_p");

                                        CustomList_exam adapter = new CustomList_exam(getActivity(),
                                                arr_ts_exam_id, arr_ts_test_id, arr_ts_test_name, arr_ts_date_exam,
                                                arr_ts_time_answer, arr_ts_lesson, arr_ts_result_n, arr_ts_result_p);

                                        listView_lesson.setAdapter(adapter);
                                    }
                                } else {
                                    Toast.makeText(getActivity(), j.getString("message"), Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The loading box is hidden after success and after JSON failure, but
                            // an empty list leaves the dialog blank apart from the toast.
                            ln_box_load.setVisibility(View.GONE);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ln_box_load.setVisibility(View.GONE);
                            Toast.makeText(getActivity(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("username", username);
                    params.put("password", password);
                    params.put("student_id", student_id);
                    params.put("test_type", last_type_test);
                    // idd_lesson is whatever the cascade last stored. load_data_search does not
                    // change it, so a new search dialog's lesson and group selections can update
                    // it before this runs.
                    params.put("lesson_id", idd_lesson);

                    return params;
                }
            };
            requestQueue.add(request);
            // Shown again after queueing, although it was already made visible above.
            ln_box_load.setVisibility(View.VISIBLE);
        } else {
            dialog_connection();
        }
        ImageView img_close = dialog_list_test.findViewById(R.id.img_di_close);

        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog_list_test.dismiss();
            }
        });
        // Cancelable by back or an outside tap as well as by the close icon.
        dialog_list_test.setCancelable(true);
        dialog_list_test.show();
    }

    /**
     * Shows a non-cancelable dialog whose only way out is the retry button. That button finishes
     * the host activity and starts it again with the intent that originally started it.
     */
    private void dialog_connection() {
        di = new Dialog(getActivity());
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button tryAgin = di.findViewById(R.id.dialogwifi_btnretry);
        tryAgin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent refresh = getActivity().getIntent();
                getActivity().finish(); //finish is for destroying the activity
                startActivity(refresh); //this is for recreating
            }
        });
        // Back and outside taps are ignored, so the user must use the retry button.
        di.setCancelable(false);
        di.show();
    }


    /**
     * Returns true only when a default network exists and reports itself connected. It does not
     * check whether the server itself can be reached.
     */
    private boolean isNetworkAvailable() {
        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which is why null is
        // checked first.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Spinner adapter whose closed view and dropdown view both inflate sp_search_test fresh for
     * every position. The label comes from the fragment's sp_value_student field, not from the
     * array given to the constructor, which only sets the item count.
     */
    public class Sp_Student_ar extends ArrayAdapter<String> {

        public Sp_Student_ar(@NonNull Context context, int resource, @NonNull String[] objects) {
            super(context, resource, objects);
        }

        @NonNull
        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        /**
         * convertView is ignored, so no row view is reused. A null entry shows as the text "null"
         * because of the string concatenation.
         */
        public View getCustomView(final int position, final View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View row = inflater.inflate(R.layout.sp_search_test, parent, false);
            final TextView tv_title_item = row.findViewById(R.id.tv_title_item);

            tv_title_item.setText(sp_value_student[position] + "");
            return row;
        }
    }

    /**
     * Follows the same pattern as Sp_Student_ar but reads its labels from sp_value_test_type.
     * Reassigning that field while this adapter is attached changes the labels it shows.
     */
    public class Sp_TestType_ar extends ArrayAdapter<String> {

        public Sp_TestType_ar(@NonNull Context context, int resource, @NonNull String[] objects) {
            super(context, resource, objects);
        }

        @NonNull
        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        public View getCustomView(final int position, final View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View row = inflater.inflate(R.layout.sp_search_test, parent, false);
            final TextView tv_title_item = row.findViewById(R.id.tv_title_item);

            tv_title_item.setText(sp_value_test_type[position] + "");
            return row;
        }
    }

    /**
     * Follows the same pattern, with labels from sp_value_lesson. The count still comes from the
     * constructor's array.
     */
    public class Sp_Lesson_ar extends ArrayAdapter<String> {

        public Sp_Lesson_ar(@NonNull Context context, int resource, @NonNull String[] objects) {
            super(context, resource, objects);
        }

        @NonNull
        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        public View getCustomView(final int position, final View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View row = inflater.inflate(R.layout.sp_search_test, parent, false);
            final TextView tv_title_item = row.findViewById(R.id.tv_title_item);

            tv_title_item.setText(sp_value_lesson[position] + "");
            return row;
        }
    }

    /**
     * Follows the same pattern, with labels from sp_value_group, which both group-loading paths
     * fill.
     */
    public class Sp_Group_ar extends ArrayAdapter<String> {

        public Sp_Group_ar(@NonNull Context context, int resource, @NonNull String[] objects) {
            super(context, resource, objects);
        }

        @NonNull
        @Override
        public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        public View getCustomView(final int position, final View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View row = inflater.inflate(R.layout.sp_search_test, parent, false);
            final TextView tv_title_item = row.findViewById(R.id.tv_title_item);

            tv_title_item.setText(sp_value_group[position] + "");
            return row;
        }
    }

    /**
     * Row adapter for one student's exam list. The item count is the length of the test-id array,
     * and every other array must be at least that long because getView indexes them all with the
     * same position.
     */
    class CustomList_exam extends ArrayAdapter<String> {
        private Activity context;
        private String[] ar_ts_exam_id, ar_ts_test_id, ar_ts_test_name, ar_ts_date_exam, ar_ts_time_answer,
                ar_ts_lesson, ar_ts_result_n, ar_ts_result_p;

        public CustomList_exam(Activity context, String[] ar_ts_exam_id, String[] ar_ts_test_id,
                               String[] ar_ts_test_name, String[] ar_ts_date_exam,
                               String[] ar_ts_time_answer, String[] ar_ts_lesson, String[] ar_ts_result_n,
                               String[] ar_ts_result_p) {
            super(context, R.layout.list_user_exam, ar_ts_test_id);
            this.context = context;
            this.ar_ts_exam_id = ar_ts_exam_id;
            this.ar_ts_test_id = ar_ts_test_id;
            this.ar_ts_test_name = ar_ts_test_name;
            this.ar_ts_date_exam = ar_ts_date_exam;
            this.ar_ts_time_answer = ar_ts_time_answer;
            this.ar_ts_lesson = ar_ts_lesson;
            this.ar_ts_result_n = ar_ts_result_n;
            this.ar_ts_result_p = ar_ts_result_p;
        }

        @NonNull
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            // Inflated with no parent each time, so convertView is never reused.
            View view_list = inflater.inflate(R.layout.list_user_exam, null, true);

            TextView tv_test_id = view_list.findViewById(R.id.tv_test_id);
            TextView tv_test_name = view_list.findViewById(R.id.tv_test_name);
            TextView tv_date_exam = view_list.findViewById(R.id.tv_date_exam);
            TextView tv_time_answer = view_list.findViewById(R.id.tv_time_answer);
            TextView tv_result_n = view_list.findViewById(R.id.tv_result_n);
            TextView tv_result_p = view_list.findViewById(R.id.tv_result_p);

            // The first line joins the test code and the lesson into a single label.
            tv_test_id.setText("آزمون کد " + ar_ts_test_id[position] + " - درس " + ar_ts_lesson[position]);
            tv_test_name.setText(ar_ts_test_name[position]);
            tv_date_exam.setText(ar_ts_date_exam[position]);
            tv_time_answer.setText(ar_ts_time_answer[position]);
            tv_result_n.setText(ar_ts_result_n[position]);
            tv_result_p.setText(ar_ts_result_p[position]);
            return view_list;
        }

    }

    /**
     * Row adapter for the search results, with its count taken from the student-id array. Each
     * row's two buttons open the question box or the exam list for that row's student.
     */
    class CustomList_test extends ArrayAdapter<String> {
        private Activity context;
        private String[] ar_student, ar_student_name, ar_group, ar_count_test,
                ar_field;

        public CustomList_test(Activity context, String[] ar_student,
                               String[] ar_student_name, String[] ar_group,
                               String[] ar_count_test,
                               String[] ar_field) {
            super(context, R.layout.list_report_result_test, ar_student);
            this.context = context;
            this.ar_student = ar_student;
            this.ar_student_name = ar_student_name;
            this.ar_group = ar_group;
            this.ar_count_test = ar_count_test;
            this.ar_field = ar_field;
        }

        @NonNull
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            // A new view is inflated for every position, so the buttons' listeners are attached
            // fresh each time.
            View view_list = inflater.inflate(R.layout.list_report_result_test, null, true);

            TextView tv_student_id = view_list.findViewById(R.id.tv_fullname);
            TextView tv_group = view_list.findViewById(R.id.tv_group);
            TextView tv_count_test = view_list.findViewById(R.id.tv_count_test);
            TextView tv_field = view_list.findViewById(R.id.tv_field);

            Button btn_q_box = view_list.findViewById(R.id.btn_q_box);
            Button btn_show_test = view_list.findViewById(R.id.btn_show_test);

            // The view with id tv_fullname shows the student's name, not the id.
            tv_student_id.setText(ar_student_name[position]);
            tv_group.setText("گروه: " + ar_group[position]);
            tv_count_test.setText(" تعداد آزمون: " + ar_count_test[position]);
            tv_field.setText(" رشته تحصیلی: " + ar_field[position]);

            btn_q_box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The id is read from the fragment field arr_test_student_id, which is the
                    // same array load_data_search passed in as ar_student when it built this
                    // adapter.
                    load_question_box(arr_test_student_id[position]);
                }
            });

            btn_show_test.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The exam list uses last_type_test and idd_lesson from the fragment, so it
                    // follows the most recent search and cascade choices.
                    load_tests(arr_test_student_id[position]);
                }
            });

            return view_list;
        }

    }
}
