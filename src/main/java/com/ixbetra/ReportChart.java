/*
 * Shows a report of test results inside a fragment. On creation it reads the stored credentials
 * from the local database and posts them to the server to fetch the list of tests. Tapping the
 * test label opens a searchable dialog over the test names. Picking one takes the test id from the
 * name and calls load_chart, which posts the credentials plus that id and fills the result list
 * through CustomList_result_test. Tapping a result row opens ResultExam for that row's exam. Both
 * requests share one Volley queue, one request field and one progress dialog, and open a retry
 * dialog when no network is connected.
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
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportChart extends Fragment {

    /**
     * Both server replies are parsed into these two fields, so each reply overwrites whatever the
     * previous one left there.
     */
    private JSONObject jsonObject;
    private JSONArray jsonArray1;
    /**
     * Built once in onCreateView and reused by both the test-list request and every later
     * load_chart request.
     */
    private RequestQueue requestQueue;
    private StringRequest request;

    /**
     * Replaced by a new dialog on each request; each reply's success and error paths dismiss
     * whichever dialog is stored here at that moment.
     */
    ProgressDialog dialog_load;
    private NetworkInfo activeNetworkInfo;
    private ConnectivityManager connectivityManager;

    /**
     * Read once from the local database in onCreateView and sent as form fields with every
     * request.
     */
    private String username, password;

    ApiUrl apiUrl = new ApiUrl();

    DbHelper mydb;

    ListView listView;
    private ListView list_result;
    private TextView tv_load_test;

    ArrayList<String> items = new ArrayList<String>();


    /**
     * arr_test_id and arr_test_name are filled in step from the same reply, so index i of each
     * describes the same test.
     */
    private String[] arr_test_id;
    /**
     * Starts as an empty array so the selection dialog can build its adapter before the first
     * reply has arrived.
     */
    private String[] arr_test_name = new String[0];

    /**
     * Parallel arrays sized to the length of the last result reply; index i of every array belongs
     * to the same result row.
     */
    private String[] arr_rp_student;
    private String[] arr_rp_date_exam;
    private String[] arr_rp_answer_time;
    private String[] arr_rp_result_n;
    private String[] arr_rp_result_p;
    /**
     * Only read by the result-list click handler. The list is only populated after these arrays
     * are filled, so a row position always has a matching exam id.
     */
    private String[] arr_rp_exam_id;

    ArrayAdapter<String> adapter;

    /**
     * Set when the user picks a test in the dialog, and read when load_chart builds its form
     * parameters.
     */
    private String test_id;

    private Dialog di;
    private Dialog dialog_test_id;

    @Override
    @SuppressLint("RestrictedApi")

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chart_report_test_exam,container,false);

        tv_load_test = view.findViewById(R.id.tv_select_test);

        list_result = view.findViewById(R.id.list);

        // API levels 16 through 19 get a HurlStack built on TLSSocketFactory. If that factory
        // throws while being made, a default HurlStack is used instead. Newer API levels use
        // Volley's default stack.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN && android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
            HurlStack hurlStack = null;
            try {
                hurlStack = new HurlStack(null, new TLSSocketFactory());
            } catch (KeyManagementException e) {
                e.printStackTrace();
                hurlStack = new HurlStack();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                hurlStack = new HurlStack();
            }
            requestQueue = Volley.newRequestQueue(getActivity(), hurlStack);

        } else {
            requestQueue = Volley.newRequestQueue(getActivity());
        }

        mydb = new DbHelper(getActivity());
        Cursor cursor_user = mydb.query_user();

        // The cursor from query_user is read directly at columns 1 and 2, so it must already be
        // positioned on a row.
        username = cursor_user.getString(1);
        password = cursor_user.getString(2);
        cursor_user.close();
        mydb.close();


        tv_load_test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_load_test_id();
            }
        });

        list_result.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(getActivity(), ResultExam.class);
                // The position maps straight into arr_rp_exam_id because CustomList_result_test
                // lists rows in the same order as the arrays load_chart fills.
                intent.putExtra("exam_id",arr_rp_exam_id[position]);
                startActivity(intent);
            }
        });


        if (isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_report_test_question_load_test, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        jsonObject = new JSONObject(response);
                        jsonArray1 = jsonObject.getJSONArray("response_load_test_id");

                        int arr_leng = jsonArray1.length();

                        // The server marks "no tests" with a first element whose test_id is the
                        // text false. An empty array makes getJSONObject(0) throw a JSONException,
                        // which is caught below, so the dialog is still dismissed.
                        if (!jsonArray1.getJSONObject(0).getString("test_id").equals("false")) {

                            arr_test_id = new String[arr_leng];
                            arr_test_name = new String[arr_leng];

                            for (int i = 0; i < arr_leng; i++) {
                                JSONObject jsonObject1 = jsonArray1.getJSONObject(i);

                                arr_test_id[i] = jsonObject1.getString("test_id");
                                arr_test_name[i] = jsonObject1.getString("test_name");

                                // Each name is also added to items. The selection dialog reads
                                // arr_test_name, not this list.
                                items.add(arr_test_name[i]);
                            }
                        } else {
                            Toast.makeText(getActivity(), "آزمونی تا کنون برگزار نشده است", Toast.LENGTH_LONG).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // This runs after both the parsed and the JSON-failure paths, so the progress
                    // dialog always closes once a reply arrives.
                    dialog_load.dismiss();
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
                    Map<String, String> hashMap = new HashMap<String, String>();
                    hashMap.put("username", username);
                    hashMap.put("password", password);
                    return hashMap;
                }
            };
            requestQueue.add(request);

            // The dialog is created after the request is queued. This is safe because Volley
            // delivers replies on the main thread, which is busy running this method, so no reply
            // can be handled before dialog_load is assigned.
            dialog_load = new ProgressDialog(getActivity());
            dialog_load.setMessage("در حال بارگذاری");
            dialog_load.setCancelable(false);
            // The negative button starts MainActivity. It does not cancel the request already in
            // the queue.
            dialog_load.setButton(ProgressDialog.BUTTON_NEGATIVE, "بازگشت", new DialogInterface.OnClickListener() {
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
     * Builds a new dialog on every call, so the search box always starts empty and the adapter
     * wraps the current arr_test_name.
     */
    public void dialog_load_test_id(){
        dialog_test_id = new Dialog(getActivity());
        dialog_test_id.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_test_id.setContentView(R.layout.dialog_list_test_id_main);

        ListView listView = dialog_test_id.findViewById(R.id.list);
        EditText et = dialog_test_id.findViewById(R.id.txt_search);

        // arr_test_name stays empty until the first load succeeds, so the dialog can only show
        // tests after that reply has been handled.
        adapter = new ArrayAdapter<String>(getActivity(), R.layout.dialog_list_test_id, R.id.tv_item, arr_test_name);
        listView.setAdapter(adapter);

        et.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // When user changed the Text
                ReportChart.this.adapter.getFilter().filter(cs);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Once a filter is applied, the adapter holds the filtered list, so getItem(i)
                // returns the row that was actually tapped, not the entry at i in arr_test_name.
                String selected_item = adapter.getItem(i);

                tv_load_test.setText(selected_item);
                // The name must contain " - ". The text between the first and any second
                // separator, trimmed, becomes the id. For example, "Algebra - 12" gives "12", and
                // "Algebra - 12 - B" also gives "12". A name without the separator makes
                // splitData[1] throw.
                String[] splitData = selected_item.split(" - ");
                test_id = splitData[1].trim();

                dialog_test_id.dismiss();
                // Runs only after test_id is set, since getParams in load_chart reads that field.
                load_chart();
            }
        });

        ImageView img_close = dialog_test_id.findViewById(R.id.img_di_close);
        img_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_test_id.dismiss();
            }
        });

        dialog_test_id.setCancelable(true);

        dialog_test_id.show();
    }

    /**
     * Posts the credentials and the selected test_id, then shows the server's rows in list_result.
     * Each call replaces the request, the progress dialog and every arr_rp_ array.
     */
    public void load_chart(){
        if (isNetworkAvailable()) {
            request = new StringRequest (Request.Method.POST, apiUrl.url_report_test_result, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        jsonObject = new JSONObject(response);
                        jsonArray1 = jsonObject.getJSONArray("response_test_result");

                        int arr_leng = jsonArray1.length();
                        JSONObject jsonObject1 = jsonArray1.getJSONObject(0);

                        // A first element whose student field is the text false means there are no
                        // results. Its message field is then shown as a toast, and the previous
                        // list adapter stays in place.
                        if(!jsonObject1.getString("student").equals("false")){

                            arr_rp_student = new String[arr_leng];
                            arr_rp_date_exam = new String[arr_leng];
                            arr_rp_answer_time = new String[arr_leng];
                            arr_rp_result_n = new String[arr_leng];
                            arr_rp_result_p = new String[arr_leng];
                            arr_rp_exam_id = new String[arr_leng];

                            for (int i = 0; i < arr_leng; i++) {
                                JSONObject jsonObject2 = jsonArray1.getJSONObject(i);

                                arr_rp_student[i] = jsonObject2.getString("student");
                                arr_rp_date_exam[i] = jsonObject2.getString("date_exam");
                                arr_rp_answer_time[i] = jsonObject2.getString("answer_time");
                                arr_rp_result_n[i] = jsonObject2.getString("result_n");
                                arr_rp_result_p[i] = jsonObject2.getString("result_p");
                                arr_rp_exam_id[i] = jsonObject2.getString("exam_id");
                            }

                            // The new adapter replaces the old one on the list, so rows from a
                            // previously chosen test disappear.
                            CustomList_result_test customList_result_test = new CustomList_result_test (getActivity(), arr_rp_student, arr_rp_date_exam, arr_rp_answer_time, arr_rp_result_n, arr_rp_result_p);
                            list_result.setAdapter (customList_result_test);

                        }else{
                            String message = jsonObject1.getString("message");
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Reached after both the success and the JSON-failure paths, as in the first
                    // load.
                    dialog_load.dismiss();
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
                    Map<String, String> hashMap = new HashMap<String, String>();
                    hashMap.put("username",username);
                    hashMap.put("password",password);
                    hashMap.put("test_id",test_id);
                    return hashMap;
                }
            };
            requestQueue.add(request);

            dialog_load = new ProgressDialog(getActivity());
            dialog_load.setMessage("در حال بارگذاری");
            dialog_load.setCancelable(false);
            dialog_load.setButton(ProgressDialog.BUTTON_NEGATIVE, "بازگشت", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    startActivity(intent);
                }
            });
            dialog_load.show();

        }else {
            dialog_connection();
        }
    }

    /**
     * Shown when no connection is found. It cannot be cancelled, so the only way on is Retry.
     */
    private void dialog_connection() {

        di = new Dialog (getActivity());
        di.requestWindowFeature (Window.FEATURE_NO_TITLE);
        di.setContentView (R.layout.dialog_connection);

        Button retry = di.findViewById (R.id.dialogwifi_btnretry);
        retry.setOnClickListener (new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                // Retry finishes the host activity and starts it again with its own intent, which
                // recreates this fragment and runs the first load again.
                Intent intent = getActivity ().getIntent ();
                getActivity ().finish ();
                startActivity (intent);
            }
        });

        di.setCancelable (false);
        di.show ();
    }
    /**
     * Binds the five parallel result arrays to one row layout. The row count comes from the
     * student array passed to super, so the other four arrays must be at least as long; load_chart
     * sizes all of them to the same length.
     */
    class CustomList_result_test extends ArrayAdapter<String> {

        private Activity context;

        private String[] ar_student;
        private String[] ar_date_exam;
        private String[] ar_answer_time;
        private String[] ar_result_n;
        private String[] ar_result_p;

        public CustomList_result_test(Activity context, String[] ar_fullname, String[] ar_date_exam, String[] ar_answer_time, String[] ar_result_n, String[] ar_result_p) {
            super(context, R.layout.list_result_test, ar_fullname);
            this.context = context;
            this.ar_student = ar_fullname;
            this.ar_date_exam = ar_date_exam;
            this.ar_answer_time = ar_answer_time;
            this.ar_result_n = ar_result_n;
            this.ar_result_p = ar_result_p;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            // A fresh row is inflated for every position instead of reusing convertView.
            View listViewItem = inflater.inflate(R.layout.list_result_test, null, true);


            TextView tv_fullname = listViewItem.findViewById(R.id.tv_fullname);
            TextView tv_date_exam = listViewItem.findViewById(R.id.tv_date_exam);
            TextView tv_time_answer = listViewItem.findViewById(R.id.tv_time_answer);
            TextView tv_result_n = listViewItem.findViewById(R.id.tv_result_n);
            TextView tv_result_p = listViewItem.findViewById(R.id.tv_result_p);


            tv_fullname.setText(ar_student[position]);
            tv_date_exam.setText(ar_date_exam[position]);
            tv_time_answer.setText(ar_answer_time[position]);
            tv_result_n.setText(ar_result_n[position]);
            tv_result_p.setText(ar_result_p[position]);

            return listViewItem;

        }
    }


    /**
     * getActiveNetworkInfo returns null when no network is active, and the null check handles that
     * case. The method stores the manager and network info in fields as a side effect.
     */
    private boolean isNetworkAvailable() {
        connectivityManager = (ConnectivityManager) getActivity ().getSystemService (Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo ();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected ();
    }

}
