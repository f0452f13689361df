/*
 * Fetches a list of users from a server and shows it in a list with per-row actions. Every request
 * posts the username and password read from the local database. onCreateView builds the Volley
 * queue, loads those credentials and requests the list. The response fills parallel static arrays
 * that back the CustomList_user adapter. Each row's buttons lead to user_delete, user_change_group
 * or user_details, which post to their own endpoints; a successful delete or group change calls
 * load_user_again to fetch and redraw the whole list. The request, dialog_load and credential
 * fields are shared by all these calls, so each new request or progress dialog replaces the
 * reference held before.
 */
package com.ixbetra;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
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

public class UserList extends Fragment {
    /**
     * Gets a new adapter each time a user list response is parsed, and a null adapter when
     * load_user_again receives the no-users sentinel.
     */
    ListView listView;
    /**
     * Holds the progress dialog of the most recent request. onCreateView, user_delete and
     * user_update_group each assign a new one, and their response listeners dismiss whichever
     * instance the field holds when the reply arrives.
     */
    ProgressDialog dialog_load;
    /**
     * Created once in onCreateView, and every other method adds its request here, so none of them
     * can run before onCreateView has.
     */
    private RequestQueue requestQueue;
    ApiUrl apiUrl = new ApiUrl();
    private StringRequest request;
    /**
     * Filled from the local database in onCreateView and read by each getParams override, which
     * Volley calls when it sends the request rather than when the request is built.
     */
    private String username;
    private String password;
    /**
     * Hold the last parsed user list response; only the list listeners in onCreateView and
     * load_user_again write and read them.
     */
    private JSONObject jsonObject;
    private JSONArray jsonArray1;
    /**
     * The eight arr_user_* arrays are parallel: index i in every one describes element i of
     * response_user_list. Because they are static, they are shared by all instances of this
     * fragment and replaced as a set on each list parse that passes the sentinel check.
     */
    private static String[] arr_user_id;
    private static String[] arr_user_fullname;
    private static String[] arr_user_username;
    private static String[] arr_user_grade;
    private static String[] arr_user_field;
    private static String[] arr_user_group_id;
    private static String[] arr_user_group_name;
    private static String[] arr_user_date_register;
    /**
     * The no-connection dialog built by dialog_connection; a new one is created on every offline
     * attempt.
     */
    private Dialog di;
    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;
    /**
     * Each of these two dialog fields is replaced with a new Dialog every time its method runs, so
     * a click listener closes the most recently created instance.
     */
    private Dialog di_show_user_details;
    private Dialog di_change_group;
    DbHelper mydb;
    /**
     * Empty-state layout, made visible when the server's first list element carries the "false" id
     * sentinel.
     */
    private LinearLayout ln_count_test;
    /**
     * Parallel arrays for the group spinner: the name at index i belongs to the id at index i, so
     * a spinner position can be turned back into a group id. They are static and overwritten by
     * each group list load.
     */
    private static String[] sp_id_group;
    private static String[] sp_value_group;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is returned at the end even when the list request is never sent, so the
        // fragment always has a layout.
        View view = inflater.inflate(R.layout.list_users_main, container, false);
        // API 16-19 need a custom socket factory to use newer TLS versions
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN && android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
            HurlStack hurlStack;
            try {
                hurlStack = new HurlStack(null, new TLSSocketFactory());
            } catch (KeyManagementException e) {
                e.printStackTrace();
                // If the TLS socket factory cannot be built, the default stack is used instead, so
                // requestQueue is created in every case.
                hurlStack = new HurlStack();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                hurlStack = new HurlStack();
            }
            requestQueue = Volley.newRequestQueue(getActivity(), hurlStack);
        } else {
            requestQueue = Volley.newRequestQueue(getActivity());
        }
        listView = view.findViewById(R.id.list);
        ln_count_test = view.findViewById(R.id.ln_count);
        mydb = new DbHelper(getActivity());
        // Column 1 of the returned cursor is used as the username and column 2 as the password;
        // the cursor and database are closed right away, so the credentials live only in the
        // fields from here on.
        Cursor cursor = mydb.query_user();
        username = cursor.getString(1);
        password = cursor.getString(2);
        cursor.close();
        mydb.close();
        // The list is requested only when a connected network exists; otherwise the retry dialog
        // is shown and the list stays empty.
        if (isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_user_list, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        jsonObject = new JSONObject(response);
                        jsonArray1 = jsonObject.getJSONArray("response_user_list");
                        // The list length sets the size of every parallel array below; for
                        // example, a response with 3 users gives arrays of length 3 and list
                        // positions 0 to 2.
                        int ln = jsonArray1.length();

                        // The first element is a sentinel: an "id" of "false" means the server
                        // returned no users, so the empty-state layout is shown instead of the
                        // list. An empty array makes getJSONObject(0) throw a JSONException, which
                        // is caught below.
                        if (!jsonArray1.getJSONObject(0).getString("id").equals("false")) {
                            arr_user_id = new String[ln];
                            arr_user_fullname = new String[ln];
                            arr_user_username = new String[ln];
                            arr_user_grade = new String[ln];
                            arr_user_field = new String[ln];
                            arr_user_group_id = new String[ln];
                            arr_user_group_name = new String[ln];
                            arr_user_date_register = new String[ln];

                            // Entry i of each array is read from element i of the JSON array. A
                            // missing key in any element throws a JSONException, and the remaining
                            // entries are left unfilled.
                            for (int i = 0; i < ln; i++) {
                                JSONObject json_al = jsonArray1.getJSONObject(i);
                                arr_user_id[i] = json_al.getString("id");
                                arr_user_fullname[i] = json_al.getString("fullname");
                                arr_user_username[i] = json_al.getString("username");
                                arr_user_grade[i] = json_al.getString("grade");
                                arr_user_field[i] = json_al.getString("field");
                                arr_user_group_id[i] = json_al.getString("group_id");
                                arr_user_group_name[i] = json_al.getString("group_name");
                                arr_user_date_register[i] = json_al.getString("date_register");
                                // Each adapter built here holds references to the same arrays, so
                                // the one set on the final pass sees every entry the loop filled.
                                CustomList_user custom = new CustomList_user(getActivity(), arr_user_id, arr_user_fullname, arr_user_username, arr_user_grade, arr_user_field,
                                        arr_user_group_name, arr_user_group_id, arr_user_date_register);
                                listView.setAdapter(custom);
                            }

                        } else {
                            // The empty-state layout is only made visible here and is not hidden
                            // again on a later successful load in this method.
                            ln_count_test.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // This line runs after a parse failure too, because it sits outside the try
                    // block.
                    dialog_load.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network or HTTP error the progress dialog is closed and a connection
                    // error message is shown instead of the list.
                    dialog_load.dismiss();
                    Toast.makeText(getActivity(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // Sends the stored credentials as form fields of the POST body.
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("username", username);
                    hashMap.put("password", password);
                    return hashMap;
                }
            };
            // The request is queued before dialog_load is assigned. This is safe in order because
            // Volley delivers responses on the main thread, which is still running onCreateView
            // here, so the dialog exists before any listener dismisses it.
            requestQueue.add(request);
            dialog_load = new ProgressDialog(getActivity());
            dialog_load.setMessage("در حال بارگذاری");
            // Not cancelable, so the back key cannot close it; it closes only through a response,
            // an error, or its negative button.
            dialog_load.setCancelable(false);
            // The negative button leaves this screen by starting MainActivity; the queued request
            // is not cancelled.
            dialog_load.setButton(Dialog.BUTTON_NEGATIVE, "بازگشت", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    startActivity(intent);
                }
            });
            dialog_load.show();
        } else {
            dialog_connection();
        }
        return view;
    }

    /**
     * Shows a modal dialog for when no connection is available. Its retry button finishes the
     * hosting activity and starts it again with the same intent, which recreates this fragment and
     * runs onCreateView, and with it the list request, again.
     */
    private void dialog_connection() {
        di = new Dialog(getActivity());
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button btn_wifi_retry = di.findViewById(R.id.dialogwifi_btnretry);
        btn_wifi_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = getActivity().getIntent();
                getActivity().finish();
                startActivity(intent);
            }
        });
        // Not cancelable, so the only way out is the retry button.
        di.setCancelable(false);
        di.show();
    }

    /**
     * Returns true only when the system reports an active network and that network is connected; a
     * null active network, as when no network is up, gives false. The manager and network info are
     * stored in fields as a side effect.
     */
    private boolean isNetworkAvailable() {
        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * List adapter over the parallel user arrays. Its item count comes from ar_user_id, passed to
     * the super constructor, so every other array must be at least that long for getView to index
     * it.
     */
    class CustomList_user extends ArrayAdapter<String> {
        private String[] ar_user_id;
        private String[] ar_user_fullname;
        private String[] ar_user_username;
        private String[] ar_user_grade;
        private String[] ar_user_field;
        private String[] ar_user_group_name;
        private String[] ar_user_group_id;
        private String[] ar_user_date_register;
        private Activity context;

        public CustomList_user(Activity context, String[] ar_user_id, String[] ar_user_fullname, String[] ar_user_username, String[] ar_user_grade, String[] ar_user_field,
                               String[] ar_user_group_name, String[] ar_user_group_id, String[] ar_user_date_register) {
            // ar_user_id is the backing list, so getCount equals the number of user ids.
            super(context, R.layout.list_users, ar_user_id);
            this.ar_user_id = ar_user_id;
            this.ar_user_fullname = ar_user_fullname;
            this.ar_user_username = ar_user_username;
            this.ar_user_grade = ar_user_grade;
            this.ar_user_field = ar_user_field;
            this.ar_user_group_name = ar_user_group_name;
            this.ar_user_group_id = ar_user_group_id;
            this.ar_user_date_register = ar_user_date_register;
            this.context = context;

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            View listViewItem = inflater.inflate(R.layout.list_users, null, true);

            TextView tv_fullname = listViewItem.findViewById(R.id.tv_fullname);
            TextView tv_userid = listViewItem.findViewById(R.id.tv_userid);
            TextView tv_username = listViewItem.findViewById(R.id.tv_username);
            TextView tv_grade = listViewItem.findViewById(R.id.tv_grade);
            TextView tv_field = listViewItem.findViewById(R.id.tv_field);
            TextView tv_group = listViewItem.findViewById(R.id.tv_group);
            TextView tv_date_register = listViewItem.findViewById(R.id.tv_date_register);
            Button btn_user_change_group = listViewItem.findViewById(R.id.btn_user_group_change);
            Button btn_user_delete = listViewItem.findViewById(R.id.btn_user_delete);
            Button btn_user_details = listViewItem.findViewById(R.id.btn_user_details);
            LinearLayout ln_box_user = listViewItem.findViewById(R.id.ln_box_user);
            // position + 1 is added as an int before the string concatenation starts, so position
            // 4 shows as "5- " followed by the full name.
            tv_fullname.setText(position + 1 + "- " + ar_user_fullname[position]);
            tv_userid.setText("کد کاربر: " + ar_user_id[position]);
            tv_username.setText(ar_user_username[position]);
            tv_grade.setText(ar_user_grade[position]);
            tv_field.setText(ar_user_field[position]);
            tv_group.setText(ar_user_group_name[position]);
            tv_date_register.setText(ar_user_date_register[position]);

            // Passes the row's user id and current group id; the group id lets the dialog
            // preselect that user's group in the spinner.
            btn_user_change_group.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    user_change_group(ar_user_id[position], ar_user_group_id[position], tv_group);
                }
            });
            // Asks for confirmation before the delete request is sent for this row's user id.
            btn_user_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    user_delete(ar_user_id[position], ln_box_user);
                }
            });
            btn_user_details.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the statistics dialog for this row's user id.
                    user_details(ar_user_id[position]);
                }
            });

            return listViewItem;
        }
    }

    /**
     * Shows a yes/no confirmation. On yes it checks the network, posts the credentials and
     * student_id to the delete endpoint, and shows a progress dialog while waiting. On a "true"
     * success value it shows the server message and reloads the list from the server rather than
     * removing the row locally.
     */
    public void user_delete(final String student_id, final LinearLayout ln_box_user) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("آیا این دانش پژوه را حذف می کنید؟");
        builder.setPositiveButton("بله", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The network is checked when the user confirms, not when the confirmation dialog
                // opens.
                if (isNetworkAvailable()) {
                    request = new StringRequest(Request.Method.POST, apiUrl.url_user_delete, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String success = jsonObject.getString("success");
                                // success is compared as a string, so only the exact text "true"
                                // counts as success; any other value shows the server's message.
                                if (success.equals("true")) {
                                    Toast.makeText(getActivity(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                                    // The server's message is shown first; the list is then
                                    // re-requested so the deleted user disappears once the new
                                    // list arrives.
                                    load_user_again();
                                } else {
                                    Toast.makeText(getActivity(), "" + jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                                }
                                dialog_load.dismiss();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            dialog_load.dismiss();
                            Toast.makeText(getActivity(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            HashMap<String, String> hashMap = new HashMap<>();
                            hashMap.put("username", username);
                            hashMap.put("password", password);
                            hashMap.put("student_id", student_id);
                            return hashMap;
                        }
                    };
                    // As in onCreateView, dialog_load is assigned right after queuing, before the
                    // response can be delivered on the main thread.
                    requestQueue.add(request);
                    dialog_load = new ProgressDialog(getActivity());
                    dialog_load.setMessage("لطفا صبر کنید ...");
                    dialog_load.setCancelable(false);
                    // Cancel only closes the progress dialog. The request stays queued, and its
                    // listener still runs and dismisses dialog_load when the reply comes.
                    dialog_load.setButton(Dialog.BUTTON_NEGATIVE, "لغو", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog_load.dismiss();
                        }
                    });
                    dialog_load.show();
                } else {
                    dialog_connection();
                }

            }
        });
        builder.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        // Create the AlertDialog object and show it
        builder.create().show();
    }

    /**
     * Opens a near-full-screen dialog and fills its text fields with one user's statistics, posted
     * for from the details endpoint. The dialog is shown at once, with a loading box visible until
     * the reply or an error arrives.
     */
    public void user_details(final String student_id) {
        di_show_user_details = new Dialog(getActivity());
        di_show_user_details.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_show_user_details.setContentView(R.layout.dialog_user_details);
        // Width and height are 98% of the screen in pixels, truncated by the int cast: a 1080 by
        // 1920 screen gives 1058 by 1881.
        double width = getResources().getDisplayMetrics().widthPixels * 0.98;
        double height = getResources().getDisplayMetrics().heightPixels * 0.98;
        di_show_user_details.getWindow().setLayout((int) width, (int) height);
        // The loading box is hidden when a reply parses or an error arrives; if the reply fails to
        // parse, it stays visible.
        LinearLayout ln_loading = di_show_user_details.findViewById(R.id.lnl_box_load);
        final TextView di_tv_full_name = di_show_user_details.findViewById(R.id.tv_title_dialog);
        final TextView di_tv_test = di_show_user_details.findViewById(R.id.tv_test);
        final TextView di_tv_test_custom = di_show_user_details.findViewById(R.id.tv_test_custom);
        final TextView di_tv_test_full = di_show_user_details.findViewById(R.id.tv_test_full);
        final TextView di_tv_test_desc = di_show_user_details.findViewById(R.id.tv_test_desc);
        final TextView di_tv_user_debugging = di_show_user_details.findViewById(R.id.tv_debugging);
        final TextView di_tv_user_objection = di_show_user_details.findViewById(R.id.tv_objection);
        final TextView di_tv_user_comment = di_show_user_details.findViewById(R.id.tv_comment);
        final TextView di_tv_qbox_answer = di_show_user_details.findViewById(R.id.tv_qbox_answer);
        final TextView di_tv_qbox_wrong_answer = di_show_user_details.findViewById(R.id.tv_qbox_wrong_answer);
        final TextView di_tv_qbox_dont_answer = di_show_user_details.findViewById(R.id.tv_qbox_not_answer);
        final TextView di_tv_qbox_delete_question = di_show_user_details.findViewById(R.id.tv_qbox_delete_question);
        final TextView di_tv_uesr_last_visit = di_show_user_details.findViewById(R.id.tv_last_visit);
        final TextView di_tv_user_device_online = di_show_user_details.findViewById(R.id.tv_device_online);
        TextView di_btn_close = di_show_user_details.findViewById(R.id.tv_close_dialog);
        // When offline, the connection dialog is shown but this details dialog is still shown
        // below it, with its loading box visible.
        if (isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_user_details, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String success = jsonObject.getString("success");
                        if (success.equals("true")) {
                            // Each field is read by its own key, so a missing key throws at that
                            // point and leaves later fields with their layout defaults.
                            di_tv_full_name.setText(jsonObject.getString("student_fullname"));
                            di_tv_test.setText(jsonObject.getString("count_test"));
                            di_tv_test_custom.setText(jsonObject.getString("count_test_custom"));
                            di_tv_test_full.setText(jsonObject.getString("count_test_full"));
                            di_tv_test_desc.setText(jsonObject.getString("count_test_desc"));
                            di_tv_qbox_answer.setText(jsonObject.getString("qbox_answer"));
                            di_tv_qbox_wrong_answer.setText(jsonObject.getString("qbox_wrong_answer"));
                            di_tv_qbox_dont_answer.setText(jsonObject.getString("qbox_dont_answer"));
                            di_tv_qbox_delete_question.setText(jsonObject.getString("qbox_delete_question"));
                            di_tv_user_debugging.setText(jsonObject.getString("count_debugging"));
                            di_tv_user_objection.setText(jsonObject.getString("count_objection"));
                            di_tv_user_comment.setText(jsonObject.getString("count_comment"));
                            di_tv_uesr_last_visit.setText(jsonObject.getString("user_last_visit"));
                            di_tv_user_device_online.setText(jsonObject.getString("user_device"));
                        } else {
                            // A non-"true" success shows the server's message, and the fields keep
                            // their layout defaults.
                            Toast.makeText(getActivity(), "" + jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                        }
                        ln_loading.setVisibility(View.GONE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ln_loading.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("username", username);
                    hashMap.put("password", password);
                    hashMap.put("student_id", student_id);
                    return hashMap;
                }
            };
            requestQueue.add(request);

        } else {
            dialog_connection();
        }
        di_btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                di_show_user_details.dismiss();
            }
        });
        // Cancelable, so the back key or a touch outside closes it as well as the close text.
        di_show_user_details.setCancelable(true);
        di_show_user_details.show();
    }

    /**
     * Opens a dialog with a spinner of groups loaded from the server, preselecting the user's
     * current group. The update button sends the chosen group id through user_update_group.
     * tv_group is not read here.
     */
    public void user_change_group(final String student_id, final String group_user, final TextView tv_group) {
        di_change_group = new Dialog(getActivity());
        di_change_group.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_change_group.setContentView(R.layout.dialog_change_group_user);
        final Spinner sp_group = di_change_group.findViewById(R.id.sp_group);
        final ProgressBar prg_load = di_change_group.findViewById(R.id.prg_load_test_data);
        final TextView txt_title_search = di_change_group.findViewById(R.id.txt_title_search);
        // The progress bar stays visible until the group list reply or an error arrives.
        prg_load.setVisibility(View.VISIBLE);
        if (isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_user_group_load, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        JSONArray jsonArray = jsonObject.getJSONArray("response_user_group");
                        // The number of groups sets the size of both spinner arrays; for example,
                        // 4 groups give positions 0 to 3.
                        int ln_total_test = jsonArray.length();

                        // A first element whose group_id is "false" means no groups. In that case
                        // the spinner gets no adapter and has no selectable position, which the
                        // update button checks. An empty array throws from getJSONObject(0) and is
                        // caught below.
                        if (!jsonArray.getJSONObject(0).getString("group_id").equals("false")) {
                            sp_id_group = new String[ln_total_test];
                            sp_value_group = new String[ln_total_test];
                            for (int i = 0; i < ln_total_test; i++) {
                                JSONObject json_section = jsonArray.getJSONObject(i);
                                sp_id_group[i] = (json_section.getString("group_id"));
                                sp_value_group[i] = (json_section.getString("group_name"));
                                // This first selection is made before the spinner has an adapter,
                                // which is why the loop after setAdapter repeats it.
                                if (json_section.getString("group_id").equals(group_user)) sp_group.setSelection(i);
                            }
                            // The adapter draws its items from the static sp_value_group field,
                            // which at this point is the same array passed here.
                            Sp_Group_ar adp_total = new Sp_Group_ar(getActivity(), R.layout.sp_search_test, sp_value_group);
                            sp_group.setAdapter(adp_total);

                            // Apply the current group's selection again now that the adapter is set
                            for (int i = 0; i < ln_total_test; i++) {
                                JSONObject json_section = jsonArray.getJSONObject(i);
                                sp_id_group[i] = (json_section.getString("group_id"));
                                sp_value_group[i] = (json_section.getString("group_name"));
                                if (json_section.getString("group_id").equals(group_user)) sp_group.setSelection(i);
                            }
                        }

                        // The title and progress bar change only when the reply parses; a
                        // JSONException leaves the progress bar showing.
                        txt_title_search.setText("گروه مورد نظر را انتخاب کنید");
                        prg_load.setVisibility(View.INVISIBLE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    prg_load.setVisibility(View.INVISIBLE);
                    Toast.makeText(getActivity(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("username", username);
                    hashMap.put("password", password);
                    return hashMap;
                }
            };
            requestQueue.add(request);
        } else {
            dialog_connection();
        }
        // The button listeners are attached whether or not the group request was sent, so the
        // dialog is always usable for closing.
        Button btn_update = di_change_group.findViewById(R.id.btn_update_group);
        ImageView img_close = di_change_group.findViewById(R.id.img_di_close);
        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                di_change_group.dismiss();
            }
        });
        btn_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until this dialog's group list has loaded, its spinner has no position, and
                // sp_id_group may be null or left over from an earlier dialog.
                if (sp_group.getSelectedItemPosition() == Spinner.INVALID_POSITION) {
                    Toast.makeText(getActivity(), "گروه مورد نظر را انتخاب کنید", Toast.LENGTH_LONG).show();
                    return;
                }
                // Spinner position i maps back to the group id at the same index; for example,
                // picking the third name gives sp_id_group[2].
                String select_group = sp_id_group[sp_group.getSelectedItemPosition()];
                user_update_group(student_id, select_group);
                // The update request is queued before this dialog closes, and it shows its own
                // progress dialog while waiting.
                di_change_group.dismiss();
            }
        });
        di_change_group.setCancelable(true);
        di_change_group.show();
    }

    /**
     * Spinner adapter that draws both the closed spinner and its drop-down rows with the same item
     * layout, by routing getView and getDropDownView to getCustomView.
     */
    public class Sp_Group_ar extends ArrayAdapter<String> {
        public Sp_Group_ar(Context context, int resource, String[] arr_group_name) {
            super(context, resource, arr_group_name);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {
            // Inflates a new view on every call and takes its text from the static sp_value_group
            // field at the given position, not from the adapter's own item.
            View listViewItem = getLayoutInflater().inflate(R.layout.sp_search_test, parent, false);
            TextView tv_title_item = listViewItem.findViewById(R.id.tv_title_item);
            tv_title_item.setText("" + sp_value_group[position]);
            return listViewItem;
        }
    }

    /**
     * Posts the credentials, student_id and the chosen group_id to the group change endpoint. It
     * shows a progress dialog while waiting and, when success is the string "true", reloads the
     * user list. When offline it shows the connection dialog and sends nothing.
     */
    public void user_update_group(final String student_id, final String group_id) {
        if (isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_user_change_group, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String success = jsonObject.getString("success");
                        if (success.equals("true")) {
                            Toast.makeText(getActivity(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                            load_user_again();
                        } else {
                            Toast.makeText(getActivity(), "" + jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                        }
                        // The progress dialog is closed only after the reply parses; a
                        // JSONException skips this line and the dialog stays open.
                        dialog_load.dismiss();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dialog_load.dismiss();
                    Toast.makeText(getActivity(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("username", username);
                    hashMap.put("password", password);
                    hashMap.put("student_id", student_id);
                    hashMap.put("group_id", group_id);
                    return hashMap;
                }
            };
            requestQueue.add(request);
            // Assigned right after queuing, which the main-thread delivery of the response keeps
            // in order, as in onCreateView.
            dialog_load = new ProgressDialog(getActivity());
            dialog_load.setMessage("لطفا صبر کنید ...");
            dialog_load.setCancelable(false);
            // Cancel only hides the progress dialog; the queued update still reaches the server
            // and its listener still runs.
            dialog_load.setButton(Dialog.BUTTON_NEGATIVE, "لغو", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog_load.dismiss();
                }
            });
            dialog_load.show();
        } else {
            dialog_connection();
        }
    }

    /**
     * Re-requests the user list after a delete or group change and rebuilds the arrays and adapter
     * the same way onCreateView does, but without a progress dialog. When offline it does nothing,
     * and a network error is ignored.
     */
    public void load_user_again() {
        if (isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_user_list, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        jsonObject = new JSONObject(response);
                        jsonArray1 = jsonObject.getJSONArray("response_user_list");
                        int ln = jsonArray1.length();

                        // The first element acts as a sentinel: an "id" of "false" means the
                        // server has no users left, and then the list is emptied and the
                        // empty-state layout is shown. An empty "response_user_list" array makes
                        // getJSONObject(0) throw a JSONException, which is printed and skipped.
                        if (!jsonArray1.getJSONObject(0).getString("id").equals("false")) {
                            // The static arrays are replaced here, so any adapter set earlier
                            // keeps references to the old arrays until the new adapter below
                            // replaces it.
                            arr_user_id = new String[ln];
                            arr_user_fullname = new String[ln];
                            arr_user_username = new String[ln];
                            arr_user_grade = new String[ln];
                            arr_user_field = new String[ln];
                            arr_user_group_id = new String[ln];
                            arr_user_group_name = new String[ln];
                            arr_user_date_register = new String[ln];

                            for (int i = 0; i < ln; i++) {
                                JSONObject json_al = jsonArray1.getJSONObject(i);
                                arr_user_id[i] = json_al.getString("id");
                                arr_user_fullname[i] = json_al.getString("fullname");
                                arr_user_username[i] = json_al.getString("username");
                                arr_user_grade[i] = json_al.getString("grade");
                                arr_user_field[i] = json_al.getString("field");
                                arr_user_group_id[i] = json_al.getString("group_id");
                                arr_user_group_name[i] = json_al.getString("group_name");
                                arr_user_date_register[i] = json_al.getString("date_register");
                                CustomList_user custom = new CustomList_user(getActivity(), arr_user_id, arr_user_fullname, arr_user_username, arr_user_grade, arr_user_field,
                                        arr_user_group_name, arr_user_group_id, arr_user_date_register);
                                listView.setAdapter(custom);
                            }

                        } else {
                            // Clearing the adapter removes rows left from the previous load, for
                            // example after the last user is deleted, before the empty-state
                            // layout is shown.
                            listView.setAdapter(null);
                            ln_count_test.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    HashMap<String, String> hashMap = new HashMap<>();
                    hashMap.put("username", username);
                    hashMap.put("password", password);
                    return hashMap;
                }
            };
            requestQueue.add(request);
        }
    }
}
