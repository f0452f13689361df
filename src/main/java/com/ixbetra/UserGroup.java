/*
 * Loads the signed-in user's groups into a list and lets each group be renamed in a dialog.
 * onCreateView reads stored credentials from DbHelper and POSTs them with Volley. The reply fills
 * two static parallel arrays that back CustomList_user. Each row's edit button opens
 * user_change_group, whose update button calls user_update_group; that method POSTs the new name
 * and, on success, writes it into the row and the adapter's name array. Both requests share the
 * dialog_load field, and either falls back to dialog_connection when isNetworkAvailable reports no
 * connection.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserGroup extends Fragment
{
    /**
     * Opened only to read the stored credentials in onCreateView and closed right after that read.
     */
    DbHelper mydb;
    ApiUrl apiUrl = new ApiUrl();
    /**
     * Set once in onCreateView from the local database and read by both getParams overrides when
     * Volley builds each POST body, so they must be filled before any request is queued.
     */
    private String username, password;

    private RequestQueue requestQueue;
    private StringRequest request;
    private JSONObject jsonObject;
    /**
     * di is the no-connection dialog; di_change_group is the rename dialog, kept in a field so the
     * success callback in user_update_group can dismiss it.
     */
    private Dialog di, di_change_group;
    private LinearLayout ln_count_test;
    private JSONArray jsonArray1;
    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;

    /**
     * Static, so every UserGroup instance shares them; each successful list load replaces them
     * with arrays sized to the reply, and the list adapter holds these same array objects.
     */
    private static String[] arr_group_id,arr_group_name;
    /**
     * Read by Sp_Group_ar to label its rows by position.
     */
    private static String[] sp_value_group,sp_id_group;
    ListView listView;
    /**
     * Points at whichever progress dialog was created last; the list load and each rename create a
     * new one, and their callbacks dismiss whatever this field refers to when they run.
     */
    ProgressDialog dialog_load;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_users_main, container, false);

        // On API 16 through 19 the queue uses a HurlStack built with TLSSocketFactory. If building
        // that factory throws either security exception, the trace is printed and a plain
        // HurlStack is used instead, so a queue is always created. Other API levels use Volley's
        // default stack.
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

        // Username and password come from columns 1 and 2 of the cursor from query_user. The
        // cursor and database are closed at once because only these two strings are needed later.
        final Cursor cursor = mydb.query_user();
        username = cursor.getString(1);
        password = cursor.getString(2);
        cursor.close();
        mydb.close();

        // When there is no connection, no request is built and the blocking retry dialog is shown
        // instead.
        if(isNetworkAvailable())
        {

            request = new StringRequest(Request.Method.POST, apiUrl.url_user_group_list, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try
                    {
                        // Any parse error from here on, including a missing response_user_group
                        // key, jumps to the catch block and leaves the list without an adapter.
                        jsonObject = new JSONObject(response);
                        jsonArray1 = jsonObject.getJSONArray("response_user_group");
                        // إندازه آرایه
                        int size = jsonArray1.length();

                        // Only the first element decides the branch. A group_id equal to the
                        // string "false" shows ln_count and sets no adapter; any other value
                        // treats the whole array as groups. An empty array makes getJSONObject(0)
                        // throw JSONException, which falls into the catch below, and the loader
                        // still closes.
                        String check_group_id = jsonArray1.getJSONObject(0).getString("group_id");

                          if(check_group_id.equals("false"))
                          {
                              ln_count_test.setVisibility(View.VISIBLE);
                          }
                          else
                          {

                              //  تعریف آرایه متناظر با فیلدهای بانک
                              arr_group_id = new String[size];
                              // Index i of both arrays describes the same group; for a reply of
                              // three groups, slots 0 to 2 are filled in order.
                              arr_group_name = new String[size];


                              //  حلقه تعریف شده برای
                              //  پر کردن آرایه های تعریف شده
                              for (int i = 0; i < size; i++)
                              {
                                  // A new adapter over the same two arrays is set on every pass,
                                  // so the one set on the last pass, with every slot filled, is
                                  // what the list keeps.
                                  JSONObject obj = jsonArray1.getJSONObject(i);
                                  arr_group_id[i] = obj.getString("group_id");
                                  arr_group_name[i] = obj.getString("group_name");

                                  //  ارسال آرایه به تابع مربوط به لیست
                                  CustomList_user objAdapter = new CustomList_user(getActivity(), arr_group_id,arr_group_name);

                                  //  ارسال مقداو دهی شده به لیست
                                  listView.setAdapter(objAdapter);
                              }
                          }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    // Runs after both the filled-list path and a parse failure, so the loader
                    // never stays up once a reply arrives.
                    dialog_load.dismiss();
                }
            }, new Response.ErrorListener() {
                // On a network or HTTP error the loading dialog closes and the user is told.
                @Override
                public void onErrorResponse(VolleyError error) {
                    dialog_load.dismiss();
                    Toast.makeText(getActivity(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                }
            })
            {
                @Override
                protected Map<String, String> getParams() {
                    // Volley calls this while encoding the POST body, so the stored credentials
                    // are sent as form fields.
                    Map<String, String> params = new HashMap<>();
                    params.put("username", username);
                    params.put("password", password);
                    return params;
                }
            };

            // The request is queued before dialog_load is created. This works because Volley
            // delivers callbacks on the main thread, which is still running this method until the
            // dialog is shown.
            requestQueue.add(request);


            dialog_load = new ProgressDialog(getActivity());
            dialog_load.setMessage("در حال بارگذاری");
            dialog_load.setCancelable(false);
            // The back button opens MainActivity. Android closes the dialog on the button press,
            // but the queued request is left running.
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
            // The fragment view is still returned below, so an empty list sits behind the retry
            // dialog.
            dialog_connection();
        }




        return view;
    }

    /**
     * Shows a dialog whose retry button finishes the host activity and starts it again with that
     * activity's own intent.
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
        // Back presses and outside touches don't close it, so the retry button is the only control
        // it offers.
        di.setCancelable(false);
        di.show();
    }


    /**
     * Returns true only when an active network exists and reports connected. getActiveNetworkInfo
     * returns null when there is no network, and the null check turns that into false. Both
     * results are also kept in fields.
     */
    private boolean isNetworkAvailable()
    {
        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    // آداپتور اسپینر گروه ها
    public class Sp_Group_ar extends ArrayAdapter<String> {
        public Sp_Group_ar(Context ctx, int txtViewResourceId, String[] objects) {
            super(ctx, txtViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            return getCustomView(position, cnvtView, prnt);
        }
        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            return getCustomView(pos, cnvtView, prnt);
        }
        /**
         * Both the closed spinner and its dropdown rows come from here. A new sp_search_test row
         * is inflated on each call, and its text is taken from sp_value_group at the same
         * position, not from the array given to the constructor. A null entry shows as the text
         * null because of the string concatenation.
         */
        public View getCustomView(int position, View convertView,
                                  ViewGroup parent) {
            LayoutInflater inflater=getLayoutInflater();
            View mySpinner = inflater.inflate(R.layout.sp_search_test, parent,
                    false);

            TextView main_text = mySpinner.findViewById(R.id.tv_title_item);
            main_text.setText(sp_value_group[position]+"");

            return mySpinner;
        }

    }

    // لیست گروه ها
    class CustomList_user extends ArrayAdapter<String>
    {
        private String[] ar_group_id;
        private String[] ar_group_name;
        private Activity context;

        /**
         * The id array goes to the superclass, so the row count equals its length. The name array
         * must be at least as long, because getView indexes both with the same position.
         */
        public CustomList_user(Activity context,String[] id,String[] group_name)
        {
            super(context, R.layout.list_users_group, id);
            this.context = context;
            this.ar_group_id=id;
            this.ar_group_name=group_name;
        }


        @Override
        public View getView(final int position, View view, ViewGroup parent)
        {
            LayoutInflater inflater = context.getLayoutInflater();
            // A new row is inflated on every call; the recycled view passed in is not used.
            View listItem = inflater.inflate(R.layout.list_users_group, null, true);

            TextView tv_id = listItem.findViewById(R.id.tv_group_id);
            final TextView tv_name = listItem.findViewById(R.id.tv_group_name);

            Button btn_edit_group=listItem.findViewById(R.id.btn_edit_group);

            // The id is shown after a fixed label word, and the name is shown as received.
            tv_id.setText("گروه " + ar_group_id[position]);
            tv_name.setText(ar_group_name[position]);


            // The row's name TextView is handed on so that a successful rename can update this row
            // without rebuilding the list.
            btn_edit_group.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    user_change_group(ar_group_id[position],ar_group_name[position],tv_name);
                }
            });


            return listItem;

        }
    }

    /**
     * Builds the rename dialog for one group. The shared layout has three sections, and only the
     * name section is shown here. The typed text is read only when the update button is pressed,
     * and the dialog stays open until user_update_group reports success.
     */
    public void user_change_group(final String group_id, final String group_name, final TextView tv_group_name)
    {
        di_change_group = new Dialog(getActivity());
        di_change_group.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di_change_group.setContentView(R.layout.dialog_change_group_user);

        LinearLayout ln_name_group=di_change_group.findViewById(R.id.ln_text_name_group);
        LinearLayout ln_lesson=di_change_group.findViewById(R.id.ln_lesson);
        LinearLayout lnl_box_load=di_change_group.findViewById(R.id.lnl_box_load);

        ln_name_group.setVisibility(View.VISIBLE);
        ln_lesson.setVisibility(View.GONE);
        lnl_box_load.setVisibility(View.GONE);

        Button btn_update_group=di_change_group.findViewById(R.id.btn_update_group);
        final EditText txt_group_name=di_change_group.findViewById(R.id.txt_group_name);

        // The field is pre-filled unless the current name equals the fixed placeholder string, so
        // the placeholder is never offered as an editable name.
        if(!group_name.equals("ثبت نشده"))
        {
            txt_group_name.setText(group_name);
        }


        ImageView img_di_close=di_change_group.findViewById(R.id.img_di_close);
        img_di_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                di_change_group.dismiss();
            }
        });
        btn_update_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This local shadows the group_name parameter, so the newly typed text is sent,
                // not the old name.
                String group_name=txt_group_name.getText().toString();
                user_update_group(group_name,group_id,tv_group_name);
            }
        });


        // Unlike the other dialogs, this one also closes on back or an outside touch, besides the
        // close image.
        di_change_group.setCancelable(true);
        di_change_group.show();

    }

    /**
     * POSTs the new name, the group id and the stored credentials to the edit endpoint. When
     * success is the string "true", the rename dialog closes and both the row and the adapter's
     * name array take the new name. Any other value shows the server message and leaves the rename
     * dialog open for another try.
     */
    public void user_update_group(final String group_name, final String group_id, final TextView tv_group_name)
    {
        if(isNetworkAvailable())
        {
            request = new StringRequest(Request.Method.POST, apiUrl.url_user_edit_group, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try
                    {
                        // This is a local variable, so the list reply held in the jsonObject field
                        // is untouched.
                        JSONObject jsonObject = new JSONObject(response);
                       String success=jsonObject.getString("success");

                       if(success.equals("true"))
                       {
                           di_change_group.dismiss();
                           tv_group_name.setText(group_name);
                           // The list's own array takes the new name too, for rows drawn later.
                           CustomList_user adapter = (CustomList_user) listView.getAdapter();
                           // group_id came from ar_group_id in getView, so indexOf finds its slot.
                           // For example, with ids {"4","7","9"}, renaming group "7" writes index
                           // 1. Because this array is the same object as arr_group_name, the
                           // static field changes too.
                           adapter.ar_group_name[Arrays.asList(adapter.ar_group_id).indexOf(group_id)] = group_name;
                       }
                       else
                       {
                           // On failure the server's message field is shown.
                           String message=jsonObject.getString("message");
                           Toast.makeText(getActivity(),message+"",Toast.LENGTH_LONG).show();
                       }
                       // Reached on both branches, so the wait dialog closes whether the rename
                       // was accepted or not.
                       dialog_load.dismiss();

                    }
                    catch (JSONException e)
                    {
                        // A reply that is not JSON or lacks success or message ends here. The wait
                        // dialog closes and the fixed error toast is shown.
                        e.printStackTrace();
                        dialog_load.dismiss();
                        Toast.makeText(getActivity(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                    }
                }
            }, new Response.ErrorListener() {
                // On a request error the progress dialog closes and the user is told.
                @Override
                public void onErrorResponse(VolleyError error) {
                    dialog_load.dismiss();
                    Toast.makeText(getActivity(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                }
            })
            {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // Besides the credentials, the body carries the typed name and the id of the
                    // group being renamed.
                    Map<String, String> params = new HashMap<>();
                    params.put("username", username);
                    params.put("password", password);
                    params.put("group_name", group_name);
                    params.put("group_id", group_id);
                    return params;
                }
            };

            requestQueue.add(request);

            // Created after queuing, as in onCreateView; main-thread delivery keeps the callback
            // from running before this assignment.
            dialog_load = new ProgressDialog(getActivity());
            dialog_load.setMessage("لطفا صبر کنید ...");
            dialog_load.setCancelable(false);
            // Cancel only closes the wait dialog. The request stays queued, so a later success
            // still renames the row.
            dialog_load.setButton(ProgressDialog.BUTTON_NEGATIVE, "لغو", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog_load.dismiss();
                }
            });
            dialog_load.show();
        }
        else
        {
            // With no connection, the rename dialog stays open under the retry dialog, and nothing
            // is sent.
            dialog_connection();
        }

    }


}
