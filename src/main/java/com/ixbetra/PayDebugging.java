/*
 * Loads and displays the user's per-student list, showing a question count and a score for each
 * student, plus a summary question count and price. onCreateView builds a Volley queue, reads the
 * stored credentials from the local database, and, if a network is up, posts them to the debugging
 * endpoint. The response_debugging array supplies the rows shown through CustomList_getknow, and
 * response_debugging_score supplies the summary labels. The screen is read-only: a non-cancelable
 * progress dialog covers the load, and without a network a retry dialog restarts the host
 * activity.
 */
package com.ixbetra;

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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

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

public class PayDebugging extends Fragment{
    private TextView tv_price, tv_count_debugging;
    private JSONArray jsonArray1;
    private JSONObject jsonObject;
    private RequestQueue requestQueue;
    private NetworkInfo activeNetworkInfo;
    private ConnectivityManager connectivityManager;
    private StringRequest request;
    private Dialog di;
    /**
     * Parallel arrays: index i of each describes the same student row. They are static, so all
     * instances of this fragment share them.
     */
    private static String[] arr_student, arr_count_question, arr_price;
    private String username, password;
    private LinearLayout ln_count_test;
    ListView listView;
    ProgressDialog dialog_load;
    DbHelper mydb;
    ApiUrl apiUrl = new ApiUrl();

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_debugging_score_main, container, false);

        tv_price = view.findViewById(R.id.tv_price);
        tv_count_debugging = view.findViewById(R.id.tv_count_answer);
        // On API 16 to 19 the queue uses a HurlStack built on TLSSocketFactory, falling back to a
        // default HurlStack if either checked exception is thrown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            HurlStack hurlStack;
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
        listView = view.findViewById(R.id.list);

        ln_count_test = view.findViewById(R.id.ln_count);

        // Column 1 is read as the username and column 2 as the password. Both are kept in fields
        // for getParams, because the database is closed right after.
        mydb = new DbHelper(getActivity());
        Cursor c = mydb.query_user();
        username = c.getString(1);
        password = c.getString(2);
        c.close();
        mydb.close();

        if(isNetworkAvailable()) {

            // The request is queued before dialog_load is created. Volley delivers callbacks on
            // the main thread after onCreateView returns, so dismiss finds the dialog assigned.
            request = new StringRequest(Request.Method.POST, apiUrl.url_pay_debugging, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        jsonObject = new JSONObject(response);
                        jsonArray1 = jsonObject.getJSONArray("response_debugging");
                        int count = jsonArray1.length();

                        // A first row whose student is the string "false" means there are no rows,
                        // so the empty-state layout is shown instead. In that case the summary
                        // labels are left unset.
                        JSONObject jsonObject2 = jsonArray1.getJSONObject(0);
                        if(!jsonObject2.getString("student").equals("false")) {
                            // The summary array is read only when rows exist. Its first element
                            // gives the question count, shown with a suffix, and the price.
                            JSONArray scoreArray = jsonObject.getJSONArray("response_debugging_score");
                            JSONObject jsonObject1 = scoreArray.getJSONObject(0);
                            tv_count_debugging.setText(jsonObject1.getString("count_debugging") + " سوال ");
                            tv_price.setText(jsonObject1.getString("price"));

                            arr_student = new String[count];
                            arr_count_question = new String[count];
                            arr_price = new String[count];

                            // Row i fills index i of all three arrays. The score field goes into
                            // arr_price, which the adapter shows in its price view.
                            for (int i = 0; i < count; i++) {
                                JSONObject jsonObjecti = jsonArray1.getJSONObject(i);
                                arr_student[i] = jsonObjecti.getString("student");
                                arr_count_question[i] = jsonObjecti.getString("count_question");
                                arr_price[i] = jsonObjecti.getString("score");
                                // A new adapter over the arrays is built and set on the list on
                                // each pass of the loop.
                                CustomList_getknow customList_getknow = new CustomList_getknow(getActivity(), arr_student, arr_count_question, arr_price);
                                listView.setAdapter(customList_getknow);
                            }
                        }else{
                            ln_count_test.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs after both success and JSON failure, so the non-cancelable dialog
                    // always closes once a response arrives.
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
                protected Map<String, String> getParams() {
                    // Only the stored credentials are sent as form parameters.
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("username", username);
                    map.put("password", password);
                    return map;
                }
            };

            requestQueue.add(request);
            dialog_load = new ProgressDialog(getActivity());
            dialog_load.setMessage("در حال بارگذاری");
            dialog_load.setCancelable(false);

            // The back button opens MainActivity; the queued load is not cancelled.
            dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "بازگشت", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    startActivity(intent);
                }
            });
            dialog_load.show();


        }else{
            dialog_connection();
        }
        return view;
    }

    /**
     * Retry finishes the host activity and restarts it with its own intent, which re-runs the
     * network check and the load.
     */
    private void dialog_connection() {
        di = new Dialog(getActivity());
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button button = di.findViewById(R.id.dialogwifi_btnretry);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = getActivity().getIntent();
                getActivity().finish();
                startActivity(intent);
            }
        });
        di.setCancelable(false);
        di.show();
    }

    /**
     * True only when an active network exists and reports connected; a null active network gives
     * false.
     */
    private boolean isNetworkAvailable() {
        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Uses the list_discount row layout. The student array is passed to the superclass, so its
     * length sets the row count.
     */
    class CustomList_getknow extends ArrayAdapter<String> {
        private String[] ar_student, ar_count_question, ar_price;
        private Activity context;

        public CustomList_getknow(Activity context, String[] ar_student, String[] ar_count_question, String[] ar_price) {
            super(context, R.layout.list_discount, ar_student);
            this.context = context;
            this.ar_student = ar_student;
            this.ar_count_question = ar_count_question;
            this.ar_price = ar_price;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            LayoutInflater layoutInflater = context.getLayoutInflater();
            View listViewItem = layoutInflater.inflate(R.layout.list_discount, null, true);
            TextView tv_student = listViewItem.findViewById(R.id.tv_student);
            // The count_question value is displayed in the tv_date_register view of the row
            // layout.
            TextView tv_count_question = listViewItem.findViewById(R.id.tv_date_register);
            TextView tv_price = listViewItem.findViewById(R.id.tv_price);
            tv_student.setText(ar_student[position]);
            tv_count_question.setText(ar_count_question[position]);
            tv_price.setText(ar_price[position]);
            return listViewItem;
        }
    }
}
