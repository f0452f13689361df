/*
 * Shows a list of online users for the signed-in account. onCreateView reads stored credentials
 * from DbHelper and POSTs them with Volley under a progress dialog. The reply fills four static
 * parallel arrays: name, last visit, device and avatar. CustomList_user turns these into numbered
 * rows, and Picasso loads each avatar. When isNetworkAvailable reports no connection,
 * dialog_connection offers a retry that relaunches the host activity.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserListOnline extends Fragment
{
    DbHelper mydb;
    ApiUrl apiUrl = new ApiUrl();
    /**
     * Read from the local database in onCreateView and sent by getParams as the POST body.
     */
    private String username, password;

    private RequestQueue requestQueue;
    private StringRequest request;
    private JSONObject jsonObject;
    private Dialog di;
    private LinearLayout ln_count_test;
    private JSONArray jsonArray1;
    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;

    /**
     * Static, so every instance shares them. Each successful load replaces all four with arrays
     * sized to the reply, and index i across them describes one user.
     */
    private static String[] arr_user_fullname,arr_user_last_date,arr_user_device,arr_user_avatar;
    ListView listView;
    ProgressDialog dialog_load;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_users_main, container, false);

        // On API 16 to 19, TLSSocketFactory backs the HurlStack, and a plain HurlStack is used if
        // it can't be built. Newer levels use Volley's default stack.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            HttpStack httpStack;
            try {
                httpStack = new HurlStack(null, new TLSSocketFactory());
            } catch (KeyManagementException e) {
                e.printStackTrace();
                httpStack = new HurlStack();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                httpStack = new HurlStack();
            }
            requestQueue = Volley.newRequestQueue(getActivity(), httpStack);
        } else {
            requestQueue = Volley.newRequestQueue(getActivity());
        }

        listView=view.findViewById(R.id.list);
        ln_count_test=view.findViewById(R.id.ln_count);
        mydb = new DbHelper(getActivity());

        // Only columns 1 and 2 are needed, so the cursor and database are closed before any
        // request is made.
        final Cursor cursor = mydb.query_user();
        username = cursor.getString(1);
        password = cursor.getString(2);
        cursor.close();
        mydb.close();

        if(isNetworkAvailable())
        {

            request = new StringRequest(Request.Method.POST, apiUrl.url_user_online, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try
                    {
                        jsonObject = new JSONObject(response);
                        jsonArray1 = jsonObject.getJSONArray("response_user_online");
                        int size = jsonArray1.length();

                        // The first element's fullname decides the branch. The string "false"
                        // shows ln_count instead of a list. An empty array throws JSONException
                        // here, and the catch still lets the loader close.
                        String check_fullname = jsonArray1.getJSONObject(0).getString("fullname");

                          if(check_fullname.equals("false"))
                          {
                              ln_count_test.setVisibility(View.VISIBLE);
                          }
                          else
                          {

                              //  تعریف آرایه متناظر با فیلدهای بانک
                              arr_user_fullname = new String[size];
                              // The four arrays share one length, so the adapter can index them
                              // all by one position.
                              arr_user_last_date = new String[size];
                              arr_user_device = new String[size];
                              arr_user_avatar = new String[size];


                              //  حلقه تعریف شده برای
                              //  پر کردن آرایه های تعریف شده
                              for (int i = 0; i < size; i++)
                              {
                                  // Each pass also sets a fresh adapter over the same arrays; the
                                  // one set after the last user is filled in is what the list
                                  // keeps.
                                  JSONObject obj = jsonArray1.getJSONObject(i);
                                  arr_user_fullname[i] = obj.getString("fullname");
                                  arr_user_last_date[i] = obj.getString("last_date");
                                  arr_user_device[i] = obj.getString("user_device");
                                  arr_user_avatar[i] = obj.getString("user_avatar");


                                  //  ارسال آرایه به تابع مربوط به لیست
                                  CustomList_user objAdapter = new CustomList_user(getActivity(), arr_user_fullname,arr_user_last_date,arr_user_device,arr_user_avatar);

                                  //  ارسال مقداو دهی شده به لیست
                                  listView.setAdapter(objAdapter);
                              }
                          }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    // Closes the loader after a filled list, the empty marker, or a parse failure
                    // alike.
                    dialog_load.dismiss();
                }
            }, new Response.ErrorListener() {
                // A failed request closes the loader and tells the user.
                @Override
                public void onErrorResponse(VolleyError error) {
                    dialog_load.dismiss();
                    Toast.makeText(getActivity(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                }
            })
            {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("username", username);
                    params.put("password", password);
                    return params;
                }
            };

            // The dialog is assigned after queuing. Volley's main-thread delivery waits until this
            // method returns, so the callbacks always find it set.
            requestQueue.add(request);


            dialog_load = new ProgressDialog(getActivity());
            dialog_load.setMessage("در حال بارگذاری");
            dialog_load.setCancelable(false);
            // Opens MainActivity. The dialog closes on the button press, but the request stays
            // queued.
            dialog_load.setButton(ProgressDialog.BUTTON_NEGATIVE, "بازگشت", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    startActivity(intent);
                }
            });
            dialog_load.show();
        }
        else
        {
            dialog_connection();
        }




        return view;
    }

    /**
     * Blocking dialog whose retry finishes the host activity and restarts it with its own intent.
     */
    private void dialog_connection() {

        di = new Dialog(getActivity());
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button bn = di.findViewById(R.id.dialogwifi_btnretry);
        bn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = getActivity().getIntent();
                getActivity().finish();
                startActivity(intent);
            }

        });
        di.setCancelable(false);
        di.show();
    }


    /**
     * Returns false when getActiveNetworkInfo returns null or the network is not connected.
     */
    private boolean isNetworkAvailable()
    {
        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    // لیست کاربران آنلاین
    class CustomList_user extends ArrayAdapter<String>
    {
        private String[] ar_user_fullname,ar_user_last_date,ar_user_device,ar_user_avatar;
        private Activity context;

        public CustomList_user(Activity context,String[] fullname,String[] last_date,String[] user_device,String[] user_avatar)
        {
            // The superclass gets the name array, so the row count is the number of names, and the
            // other three arrays must be at least that long.
            super(context, R.layout.list_user_online, fullname);
            this.context = context;
            this.ar_user_fullname=fullname;
            this.ar_user_last_date=last_date;
            this.ar_user_device=user_device;
            this.ar_user_avatar=user_avatar;

        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            LayoutInflater inflater = context.getLayoutInflater();
            // Each call inflates a new list_user_online row; the recycled view is ignored.
            View listItem = inflater.inflate(R.layout.list_user_online, null, true);

            TextView tv_fullname = listItem.findViewById(R.id.tv_student);
            TextView tv_last_date = listItem.findViewById(R.id.tv_date);
            TextView tv_device = listItem.findViewById(R.id.tv_device);
            ImageView avatar=listItem.findViewById(R.id.avatar);

            // Rows are numbered from one: position 0 shows as "1- " followed by the name. The
            // last-visit text gets a fixed label prefix.
            tv_fullname.setText((position+1)+"- " + ar_user_fullname[position]);
            tv_last_date.setText("آخرین بازدید: " + ar_user_last_date[position]);
            tv_device.setText(ar_user_device[position]);

            // Picasso fetches the avatar URL off the main thread and sets it on the ImageView when
            // it arrives.
            Picasso.with(getActivity())
                    .load(ar_user_avatar[position])
                    .into(avatar);

            return listItem;

        }
    }


}
