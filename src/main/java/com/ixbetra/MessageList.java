/*
 * Fetches the user's message list from the server and shows it as a list inside a fragment.
 * onCreateView builds a Volley queue and reads stored credentials from DbHelper. If a network is
 * connected, it posts the credentials to the message-list URL while a non-cancelable progress
 * dialog is showing; if not, it shows a retry dialog. The response handler copies each JSON row
 * into six parallel static arrays and hands them to the inner adapter, which renders one row per
 * index.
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
import org.sufficientlysecure.htmltextview.HtmlResImageGetter;
import org.sufficientlysecure.htmltextview.HtmlTextView;

public class MessageList extends Fragment {

    private RequestQueue requestQueue;
    private StringRequest request;

    ApiUrl apiUrl = new ApiUrl();

    /**
     * Parallel arrays indexed by row: index x in each array holds one field of the xth message
     * from the response. Being static, they are shared by every instance of this fragment, and
     * each successful load with messages replaces all six.
     */
    private static String[] arr_msg_id;
    private static String[] arr_subject;
    private static String[] arr_message;
    private static String[] arr_group;
    private static String[] arr_date_msg;
    private static String[] arr_count_read;

    ProgressDialog dialog_load;
    private JSONObject jsonObject;
    private JSONArray jsonArray1;
    ListView listView;

    private LinearLayout ln_count_test;

    private String username;
    private String password;

    DbHelper mydb;

    private Dialog di;
    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;


    public MessageList() {

    }


    public View onCreateView(LayoutInflater inflaters, ViewGroup container, Bundle savedInstanceState) {

        View view = inflaters.inflate(R.layout.list_users_main, container, false);

        // On API 16 through 19 the queue is built on a HurlStack given a TLSSocketFactory. If
        // building that factory throws, a default HurlStack is used instead, so the queue is
        // always created. Other versions use Volley's default stack.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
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

        listView = view.findViewById(R.id.list);
        ln_count_test = view.findViewById(R.id.ln_count);

        mydb = new DbHelper(getActivity());
        // Credentials come from columns 1 and 2 of the user row. The helper is closed right after,
        // so from here on they live only in these fields, where getParams reads them.
        Cursor cursor=mydb.query_user();

        username = cursor.getString(1);
        password = cursor.getString(2);

        cursor.close();
        mydb.close();

        if (isNetworkAvailable()) {

            // Volley runs both listeners on the main thread after this method has returned. That
            // is why dialog_load, assigned further down, is already set when they dismiss it.
            request = new StringRequest(Request.Method.POST, apiUrl.url_message_list, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {

                        jsonObject = new JSONObject(response);
                        jsonArray1 = jsonObject.getJSONArray("response_message_list");
                        final int countRows_events = jsonArray1.length();

                        // The first element doubles as a flag: a msg_id of "false" means there are
                        // no messages, so the placeholder layout is shown instead of the list. An
                        // empty array makes getJSONObject(0) throw, which lands in the catch below
                        // and shows the error toast.
                        String check_msg_id = jsonArray1.getJSONObject(0).getString("msg_id");

                        if (!check_msg_id.equals("false")) {

                            // Arrays are sized to the row count. For a 3-element response, x runs
                            // 0 to 2, and each field of a row lands at the same index in all six
                            // arrays.
                            arr_msg_id = new String[countRows_events];
                            arr_subject = new String[countRows_events];
                            arr_message = new String[countRows_events];
                            arr_group = new String[countRows_events];
                            arr_date_msg = new String[countRows_events];
                            arr_count_read = new String[countRows_events];

                            for (int x = 0; x < countRows_events; x++) {

                                JSONObject json = jsonArray1.getJSONObject(x);

                                arr_msg_id[x] = json.getString("msg_id");
                                arr_subject[x] = json.getString("subject");
                                arr_message[x] = json.getString("message");
                                arr_group[x] = json.getString("group");
                                arr_date_msg[x] = json.getString("date_msg");
                                arr_count_read[x] = json.getString("count_read");

                                // The adapter takes its row count from arr_msg_id and reads the
                                // other five arrays at the same position.
                                CustomList_message adapter = new CustomList_message(getActivity(), arr_msg_id, arr_subject, arr_message, arr_group, arr_date_msg, arr_count_read);
                                listView.setAdapter(adapter);
                            }
                        } else {
                            ln_count_test.setVisibility(View.VISIBLE);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                    }

                    // Reached after the list branch, the no-message branch and a parse failure
                    // alike, so every outcome of the success listener closes the dialog.
                    dialog_load.dismiss();

                }

            }, new Response.ErrorListener() {
                // On a network error the dialog closes and the user is told.
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    dialog_load.dismiss();
                    Toast.makeText(getActivity(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // Volley sends this map as the form body of the POST, with username and
                    // password holding the values read from the database above.
                    Map<String, String> map = new HashMap<>();

                    map.put("username", username);
                    map.put("password", password);

                    return map;
                }
            };

            requestQueue.add(request);

            // Back presses and outside touches do not close the dialog. It closes through the
            // listeners above or its negative button, which also opens MainActivity.
            dialog_load = new ProgressDialog(getActivity());
            dialog_load.setMessage("در حال بارگذاری");
            dialog_load.setCancelable(false);

            dialog_load.setButton(ProgressDialog.BUTTON_NEGATIVE, "بازگشت", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    Intent mainActivity = new Intent(getActivity(), MainActivity.class);
                    startActivity(mainActivity);

                }
            });

            dialog_load.show();

        } else {
            dialog_connection();
        }

        return view;
    }

    /**
     * Shows a non-cancelable dialog whose retry button finishes the host activity and starts it
     * again with its original intent. That reruns onCreateView and the network check.
     */
    private void dialog_connection() {
        di = new Dialog(getActivity());
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button btn_tryagain = di.findViewById(R.id.dialogwifi_btnretry);

        btn_tryagain.setOnClickListener(new View.OnClickListener() {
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
     * Returns true only when a default network exists and is connected. getActiveNetworkInfo
     * returns null when there is none, which the null check turns into false.
     */
    private boolean isNetworkAvailable() {

        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * Row adapter over the six parallel arrays. The superclass is given arr_msg_id, so getCount
     * equals its length, and every other array must be at least that long.
     */
    class CustomList_message extends ArrayAdapter<String> {

        private Activity context;

        private String[] ar_msg_id;
        private String[] ar_subject;
        private String[] ar_message;
        private String[] ar_group;
        private String[] ar_date_msg;
        private String[] ar_count_read;


        public CustomList_message(Activity context, String[] arr_msg_id, String[] arr_subject, String[] arr_message,
                                  String[] arr_group, String[] arr_date_msg, String[] arr_count_read) {

            super(context, R.layout.list_message, arr_msg_id);

            this.context = context;
            this.ar_msg_id = arr_msg_id;
            this.ar_subject = arr_subject;
            this.ar_message = arr_message;
            this.ar_group = arr_group;
            this.ar_date_msg = arr_date_msg;
            this.ar_count_read = arr_count_read;
        }

        /**
         * Builds each row by inflating list_message and filling it from index position of every
         * array. The message text is rendered as HTML, with HtmlResImageGetter resolving image
         * sources from app resources. The subject gets a fixed prefix, while date, read count and
         * group are shown as received.
         */
        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            LayoutInflater inflater = context.getLayoutInflater();

            View listViewItem = inflater.inflate(R.layout.list_message, null, true);

            TextView tv_subject = listViewItem.findViewById(R.id.tv_subject);
            TextView tv_visit = listViewItem.findViewById(R.id.tv_visit);
            TextView tv_group = listViewItem.findViewById(R.id.tv_group_msg);
            TextView tv_date_msg = listViewItem.findViewById(R.id.tv_date_msg);

            HtmlTextView htmlTextView = listViewItem.findViewById(R.id.tv_message);
            htmlTextView.setHtml(ar_message[position], new HtmlResImageGetter(htmlTextView));

            tv_subject.setText("موضوع: "+ar_subject[position]);
            tv_date_msg.setText(ar_date_msg[position]);
            tv_visit.setText(ar_count_read[position]);
            tv_group.setText(ar_group[position]);

            return listViewItem;
        }
    }

}
