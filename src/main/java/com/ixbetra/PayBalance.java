/*
 * Loads the user's balance summary and past settlement requests, and lets the user submit a new
 * settlement request. onCreateView builds a Volley queue and reads the stored username and
 * password from the local database. If a network is up, it posts them to the balance endpoint, and
 * the response fills two summary labels, sets total_price_balance and limit_price_balance, and
 * fills the list through CustomList_balance. The request button uses those two fields: after the
 * user confirms, it posts the current total as the price only when the total is at least the
 * limit. A non-cancelable progress dialog covers each request, and without a network a retry
 * dialog restarts the host activity.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public class PayBalance extends Fragment {
    private TextView tv_price_discount, tv_price_debugging;
    private JSONArray jsonArray1;
    private JSONObject jsonObject;
    private RequestQueue requestQueue;
    private NetworkInfo activeNetworkInfo;
    private ConnectivityManager connectivityManager;
    private StringRequest request;
    private Dialog di;
    /**
     * Parallel arrays: index i of all four describes the same list row. They are reassigned on
     * each successful load, and being static they are shared by every instance of this fragment.
     */
    private static String[] arr_date_request, arr_date_check, arr_price, arr_status;
    private String username, password;
    private Button btn_request;
    private LinearLayout ln_count_test;
    ListView listView;
    ProgressDialog dialog_load;
    DbHelper mydb;
    ApiUrl apiUrl = new ApiUrl();
    /**
     * Stays 0 until the load response sets it, so confirming before the load finishes gives 0 >=
     * 20000 as false and shows the minimum-amount toast instead of sending a request.
     */
    private int total_price_balance = 0;
    /**
     * Default threshold, replaced by the server's limit_price_balance once the load response is
     * parsed.
     */
    private int limit_price_balance = 20000;

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_balance_main, container, false);

        tv_price_debugging = view.findViewById(R.id.tv_price_debugging);
        tv_price_discount = view.findViewById(R.id.tv_price_discount);
        btn_request = view.findViewById(R.id.btn_request_balance);

        // On API 16 to 19 the queue gets a HurlStack built on TLSSocketFactory. If constructing
        // that factory throws either checked exception, the stack trace is printed and a default
        // HurlStack is used, so a queue is always created.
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
        // because each request's getParams reads them later, after the database has been closed.
        mydb = new DbHelper(getActivity());
        Cursor c = mydb.query_user();
        username = c.getString(1);
        password = c.getString(2);
        c.close();
        mydb.close();

        // create a request for a tasviye 
        btn_request.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation dialog is the only path to the settlement request. The negative
                // button just dismisses it.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("آیا مطمئن به تسویه حساب می باشید؟");
                builder.setPositiveButton("بله", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Connectivity is checked again at confirm time rather than reusing the
                        // result from view creation.
                        if (isNetworkAvailable()) {
                            // Example: with a total of 25000 and a limit of 20000 the request is
                            // sent. With a total of 15000 a toast quoting the limit is shown and
                            // nothing is posted.
                            if (total_price_balance >= limit_price_balance) {
                                request = new StringRequest(Request.Method.POST, apiUrl.url_pay_request_balance, new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        try {
                                            JSONObject responseObject = new JSONObject(response);
                                            // The success field is compared as the string "true".
                                            // On success the server message is shown and the Pay
                                            // activity is opened with the extra gototab set to
                                            // tab4. Otherwise only the server message is shown.
                                            if (responseObject.getString("success").equals("true")) {
                                                Toast.makeText(getActivity(), responseObject.getString("message"), Toast.LENGTH_LONG).show();
                                                Intent intent = new Intent(getActivity(), Pay.class);
                                                Bundle bundle = new Bundle();
                                                bundle.putString("gototab", "tab4");
                                                intent.putExtras(bundle);
                                                startActivity(intent);
                                            } else {
                                                Toast.makeText(getActivity(), "" + responseObject.getString("message"), Toast.LENGTH_LONG).show();
                                            }
                                            // Dismissed in both branches, and in the JSON-failure
                                            // path below as well, so the non-cancelable dialog
                                            // never stays up after a response.
                                            dialog_load.dismiss();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            dialog_load.dismiss();
                                            Toast.makeText(getActivity(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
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
                                        HashMap<String, String> map = new HashMap<String, String>();
                                        map.put("username", username);
                                        map.put("password", password);
                                        map.put("price", "" + total_price_balance);
                                        return map;
                                    }
                                };

                                // The request is queued before dialog_load is created. Volley
                                // delivers callbacks on the main thread after this click handler
                                // returns, so dialog_load is assigned by the time they dismiss it.
                                requestQueue.add(request);

                                dialog_load = new ProgressDialog(getActivity());
                                dialog_load.setMessage("لطفا صبر کنید ...");
                                dialog_load.setCancelable(false);

                                // Cancel only closes the dialog; the queued request is not
                                // cancelled, and its toast and navigation can still happen later.
                                dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "لغو", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog_load.dismiss();
                                    }
                                });
                                dialog_load.show();
                            } else {
                                Toast.makeText(getActivity(), "برای تسویه حساب مبلغ درآمد شما بایستی بیشتر از " + limit_price_balance + " باشد تومان", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            dialog_connection();
                        }
                    }
                });
                builder.setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Initial load. Without a network the fields keep their defaults and only the retry dialog
        // is shown.
        if (isNetworkAvailable()) {

            request = new StringRequest(Request.Method.POST, apiUrl.url_pay_balance, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {

                        //Response Balance Info
                        JSONObject jsonObject1 = new JSONObject(response);
                        // The first element of response_balance_info carries the summary: the two
                        // label texts plus the total and limit used by the request button.
                        JSONArray jsonArray0 = jsonObject1.getJSONArray("response_balance_info");
                        JSONObject jsonObject0 = jsonArray0.getJSONObject(0);
                        tv_price_debugging.setText(jsonObject0.getString("debugging"));
                        tv_price_discount.setText(jsonObject0.getString("discount"));

                        //get total_price_balance
                        total_price_balance = Integer.parseInt(jsonObject0.getString("total_price_balance"));
                        //get limit_price_balance
                        limit_price_balance = Integer.parseInt(jsonObject0.getString("limit_price_balance"));

                        // The same response text is parsed again into the jsonObject field to read
                        // the row array.
                        jsonObject = new JSONObject(response);
                        jsonArray1 = jsonObject.getJSONArray("response_balance");
                        int count = jsonArray1.length();

                        JSONObject jsonObject2 = jsonArray1.getJSONObject(0);
                        // A first row whose date_request is the string "false" means there is no
                        // history, so the empty-state layout is shown instead of the list. An
                        // empty array makes getJSONObject(0) throw JSONException, which the catch
                        // below absorbs.
                        if (!jsonObject2.getString("date_request").equals("false")) {
                            arr_date_request = new String[count];
                            arr_date_check = new String[count];
                            arr_price = new String[count];
                            arr_status = new String[count];

                            // Each pass fills index i of the four arrays from row i, then builds a
                            // new adapter over the arrays and sets it on the list.
                            for (int i = 0; i < count; i++) {
                                JSONObject jsonObject2i = jsonArray1.getJSONObject(i);
                                arr_date_request[i] = jsonObject2i.getString("date_request");
                                arr_date_check[i] = jsonObject2i.getString("date_check");
                                arr_price[i] = jsonObject2i.getString("price");
                                arr_status[i] = jsonObject2i.getString("status");
                                CustomList_balance customList_balance = new CustomList_balance(getActivity(), arr_date_request, arr_date_check, arr_price, arr_status);
                                listView.setAdapter(customList_balance);
                            }
                        } else {
                            ln_count_test.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs after both success and JSON failure, so the loading dialog is closed
                    // whenever a response arrives.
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
                    // The load request sends only the stored credentials; no price is included.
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

            // The back button starts MainActivity; it does not cancel the queued load request.
            dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "بازگشت", new DialogInterface.OnClickListener() {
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
     * Shows a non-cancelable dialog whose retry button finishes the host activity and restarts it
     * with its original intent. That re-runs onCreateView, including the network check and the
     * load.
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
     * Returns true only when there is an active network and it reports connected. A null active
     * network, for example in airplane mode, gives false.
     */
    private boolean isNetworkAvailable() {
        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Renders one settlement row per index. The date_request array is passed to the superclass, so
     * its length sets the row count, and the other three arrays must be at least as long.
     */
    class CustomList_balance extends ArrayAdapter<String> {
        private String[] ar_date_request, ar_date_check, ar_price, ar_status;
        private Activity context;

        public CustomList_balance(Activity context, String[] ar_date_request, String[] ar_date_check, String[] ar_price, String[] ar_status) {
            super(context, R.layout.list_balance, ar_date_request);
            this.context = context;
            this.ar_date_request = ar_date_request;
            this.ar_date_check = ar_date_check;
            this.ar_price = ar_price;
            this.ar_status = ar_status;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            LayoutInflater layoutInflater = context.getLayoutInflater();
            View listViewItem = layoutInflater.inflate(R.layout.list_balance, null, true);
            TextView tv_date_request = listViewItem.findViewById(R.id.tv_date_request);
            TextView tv_date_check = listViewItem.findViewById(R.id.tv_date_check);
            TextView tv_price = listViewItem.findViewById(R.id.tv_price);
            TextView tv_status = listViewItem.findViewById(R.id.tv_status);

            tv_date_request.setText(ar_date_request[position]);
            tv_date_check.setText(ar_date_check[position]);
            tv_price.setText(ar_price[position]);
            tv_status.setText(ar_status[position]);
            return listViewItem;
        }
    }

}
