/*
 * Builds a screen for composing a new message to a group or to chosen students, with an optional
 * image, and posts it to a server with Volley. On creation it reads the stored username and
 * password, then one POST loads both the student list and the group list. The groups fill the
 * spinner and the students fill the picker's list. Choosing another group reloads only that
 * group's students, and the picker records which of them are chosen. The send button checks the
 * input and posts title, text, group, students and a Base64 JPEG. The image comes from a
 * permission check, then a Dexter check, then the picker activity, and arrives in
 * onActivityResult.
 */
package com.ixbetra;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageNew extends Fragment {

    private EditText tx_subject, tx_message;
    private Button btn_send_message, btn_file_select, btn_file_delete, btn_select_student;
    private Typeface font_iransans;
    /**
     * One queue, built in onCreateView, carries the initial load, every group reload and every
     * send.
     */
    private RequestQueue requestQueue;
    private StringRequest request;
    private JSONObject jsonObject;
    private Spinner sp_group_user;
    /**
     * Filled alongside the picker list on each student load but not read elsewhere in this class.
     */
    private String[] sp_id_student, sp_value_student;
    /**
     * Parallel arrays indexed by spinner position: sp_id_group[i] is the id sent for the title
     * shown at sp_value_group[i]. Both stay null until the first load returns a group list.
     */
    private String[] sp_id_group, sp_value_group;
    private ImageButton img_clear_selection;

    private Dialog dialog_select_user,di;
    DbHelper mydb;
    private String username, password;
    /**
     * Reused by every request. Each new request replaces it with a fresh dialog, and the callbacks
     * dismiss whichever dialog the field holds when they run.
     */
    ProgressDialog dialog_load;
    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;

    final int ReadExternalRequestCode = 200;
    final int REQUEST_PERMISSION_CODE = 1000;
    public static final int REQUEST_IMAGE = 100;
    /**
     * Null means no attachment. onActivityResult sets it, and the delete button clears it.
     */
    private Bitmap bitmap = null;
    ApiUrl apiUrl = new ApiUrl();
    /**
     * Comma-joined student ids built at send time, or null when none are chosen, in which case the
     * students parameter is left out.
     */
    String str_student = null;
    /**
     * Zero until the spinner's first selection callback, so that callback can be told apart from
     * later user choices.
     */
    private int flag_item_check_click = 0;
    /**
     * Chosen student ids as strings, in the form sent to the server. Rebuilt each time the picker
     * is submitted.
     */
    ArrayList<String> ary_student_id = new ArrayList<>();
    /**
     * Id/name entries the student picker shows. Rebuilt from each student response and cleared
     * before each group reload.
     */
    ArrayList<MultiSelectModel> tempMainListOfAdapter = new ArrayList<>();
    /**
     * Integer form of the current choice, fed back to the picker so it opens with these ids
     * checked.
     */
    ArrayList<Integer> ar_already_user_chosen = new ArrayList<>();


    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.message_new, container, false);

        //On API 16 to 19 Volley uses a custom socket factory for TLS over Https
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            // If the TLS factory cannot be built, either exception falls back to a plain
            // HurlStack, so the queue is still created.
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

        // Loaded from the app's assets but not applied to any view in this class.
        font_iransans = Typeface.createFromAsset(getActivity().getAssets(), "fonts/IRANSansWeb.ttf");

        mydb = new DbHelper(getActivity());
        // Reads the username from column 1 and the password from column 2 of the cursor returned
        // by query_user. Both go into every request this screen makes.
        Cursor cursor = mydb.query_user();
        username = cursor.getString(1);
        password = cursor.getString(2);
        cursor.close();
        mydb.close();

        sp_group_user = v.findViewById(R.id.sp_group_user);
        img_clear_selection = v.findViewById(R.id.img_delete_selection);
        tx_subject = v.findViewById(R.id.txt_title);
        tx_message = v.findViewById(R.id.txt_comment_message);
        btn_send_message = v.findViewById(R.id.btn_send_message);
        btn_file_select = v.findViewById(R.id.btn_file);
        btn_file_delete = v.findViewById(R.id.btn_file_delete);
        btn_select_student = v.findViewById(R.id.btn_select_student);
        TextView tv_title_group = v.findViewById(R.id.tv_title_group);



        btn_file_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // When checkPermission returns false it has only started a request, so nothing
                    // is picked on this tap. A later grant reaches selectImage through
                    // onRequestPermissionsResult.
                    if (checkPermission(getActivity())) {
                        selectImage();
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }

            }
        });

        btn_file_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dropping the bitmap is enough to remove the attachment, because getParams adds
                // image_name only when bitmap is non-null.
                bitmap = null;
                btn_file_delete.setVisibility(View.GONE);
            }
        });

        btn_select_student.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog_selection();

            }
        });

        //Get List Student Group User With Spinner Select Student
        sp_group_user.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // A Spinner reports a selection when its adapter is first set. That first call
                // only arms the flag, so the group list from the initial load is not fetched
                // again. Later selections reload the students of the chosen group.
                if (flag_item_check_click == 1){
                    int get_index_group = sp_group_user.getSelectedItemPosition();
                    String get_id_group = sp_id_group[get_index_group];
                    load_student_group(get_id_group);
                }
                flag_item_check_click = 1;

            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        img_clear_selection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears both the string ids used for sending and the integer ids used for
                // pre-checking, so the next send and the next picker opening both see no choice.
                ary_student_id.clear();
                ar_already_user_chosen.clear();
                btn_select_student.setText("انتخاب دانش پژوه");
                img_clear_selection.setVisibility(View.GONE);
            }
        });

        if (isNetworkAvailable()) {
            // This first request sends only the credentials and expects one JSON object with two
            // arrays, response_students and response_group.
            request = new StringRequest(Request.Method.POST, apiUrl.url_ticket_load_group_student, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        jsonObject = new JSONObject(response);
                        JSONArray jsonArray_students = jsonObject.getJSONArray("response_students");
                        // Element 0 doubles as a status record: an id of "false" means the server
                        // sent an error message instead of data. Groups are read only when
                        // students are not in that state, so a student error leaves the spinner
                        // empty.
                        JSONObject object = jsonArray_students.getJSONObject(0);
                        String get_status = object.getString("id");

                        if (get_status.equals("false")) {
                            String get_message = object.getString("message");
                            Toast.makeText(getActivity(), get_message, Toast.LENGTH_LONG).show();
                        } else {
                            // Example: two students {id "12", fullname A} and {id "7", fullname B}
                            // give picker entries (12, A) and (7, B). The id must be numeric text
                            // because it is parsed into the model's int id.
                            int len = jsonArray_students.length();
                            sp_id_student = new String[len];
                            sp_value_student = new String[len];

                            for (int i = 0; i < len; i++) {
                                JSONObject json_data_student = jsonArray_students.getJSONObject(i);
                                sp_id_student[i] = json_data_student.getString("id");
                                sp_value_student[i] = json_data_student.getString("fullname");



                                String fullname = json_data_student.getString("fullname");
                                MultiSelectModel multiSelectModel = new MultiSelectModel(Integer.parseInt(json_data_student.getString("id")), fullname);
                                tempMainListOfAdapter.add(multiSelectModel);
                            }

                            //Get List Group User
                            JSONArray jsonArray_group = jsonObject.getJSONArray("response_group");
                            // Same status rule as the students array: an id of "false" in element
                            // 0 means an error message and no groups.
                            JSONObject object_group = jsonArray_group.getJSONObject(0);
                            String get_status_group = object_group.getString("id");

                            if (get_status_group.equals("false")) {
                                String get_message = object_group.getString("message");
                                Toast.makeText(getActivity(), get_message, Toast.LENGTH_LONG).show();
                            } else {
                                int len_group = jsonArray_group.length();
                                sp_id_group = new String[len_group];
                                sp_value_group = new String[len_group];
                                for (int i = 0; i < len_group; i++) {
                                    JSONObject json_data_group = jsonArray_group.getJSONObject(i);
                                    sp_id_group[i] = json_data_group.getString("id");
                                    sp_value_group[i] = json_data_group.getString("title");
                                }
                                // Setting the adapter triggers the spinner's first selection
                                // callback, which the flag check above skips.
                                Sp_Group_ar sp_group_adapter = new Sp_Group_ar(getActivity(), R.layout.sp_search_test, sp_value_group);
                                sp_group_user.setAdapter(sp_group_adapter);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // On a JSONException the stack trace is printed and the dialog is still
                    // dismissed here, leaving the lists as far as they were filled.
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
                    Map<String, String> data_send = new HashMap<String, String>();
                    data_send.put("username", username);
                    data_send.put("password", password);
                    return data_send;
                }
            };
            requestQueue.add(request);

            // The dialog is created after the request is queued. This works because Volley
            // delivers results on the main thread, which is busy in onCreateView until the dialog
            // exists.
            dialog_load = new ProgressDialog(getActivity());
            dialog_load.setMessage("در حال بارگذاری");
            dialog_load.setCancelable(false);
            dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "بازگشت", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The back button starts MainActivity and does not dismiss this dialog or
                    // cancel the request.
                    Intent intent_main = new Intent(getActivity(), MainActivity.class);
                    startActivity(intent_main);
                }
            });
            dialog_load.show();

        } else {
            dialog_connection();
        }



        //Send Message Button
        btn_send_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                if (ary_student_id.size() > 0) {
                    // Turns the list's text form into a bare comma list. Example: ["12","7"]
                    // prints as "[12, 7]", the replace gives "[12,7]", and the regex strips '[',
                    // ']' and '.', giving "12,7".
                    str_student = ary_student_id.toString().replace(", ", ",").replaceAll("[\\[.\\]]", "");


                }else {
                    str_student = null;
                }



                int get_index_group = sp_group_user.getSelectedItemPosition();
                // sp_id_group is only filled after the first load succeeds; until then no group is
                // picked, which is group "0".
                String get_id_group = sp_id_group == null ? "0" : sp_id_group[get_index_group];
                final String text_subject = tx_subject.getText().toString().trim();
                String text_message = tx_message.getText().toString().trim();
                // Line breaks in the typed text are sent as HTML break tags. Both fields are
                // trimmed first, so input of only spaces counts as empty.
                final String message_ticket = text_message.replaceAll("\\n", "<br />");

                if (isNetworkAvailable()) {
                    // At least one recipient is needed: either a chosen student or a spinner group
                    // whose id is not "0". When both are given, both are sent.
                    if (str_student == null && get_id_group.equals("0")){
                        Toast.makeText(getActivity(), "لطفا گروه یا دانش پژوه را انتخاب کنید",Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (text_subject.length() > 0 && message_ticket.length() > 0) {
                            request = new StringRequest(Request.Method.POST, apiUrl.url_message_new_add, new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {

                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        // The reply is a flat object whose success field is the
                                        // text "true" on success. Any other value shows the
                                        // server's message field instead.
                                        String status = jsonObject.getString("success");

                                        if (status.equals("true")) {

                                            Toast.makeText(getActivity(),"پیام شما با موفقیت ثبت شد.",Toast.LENGTH_LONG).show();

                                            // After a successful send the Messages activity opens
                                            // with gototab set to tab2.
                                            Intent intent_tab = new Intent(getActivity(),Messages.class);
                                            Bundle bundle_go_tab =  new Bundle();
                                            bundle_go_tab.putString("gototab","tab2");
                                            intent_tab.putExtras(bundle_go_tab);
                                            startActivity(intent_tab);

                                        }else {
                                            String message_error = jsonObject.getString("message");
                                            Toast.makeText(getActivity(),""+message_error,Toast.LENGTH_LONG).show();
                                        }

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
                                    Map<String, String> data_send = new HashMap<String, String>();
                                    data_send.put("username", username);
                                    data_send.put("password", password);
                                    data_send.put("title", text_subject);
                                    data_send.put("cmt", message_ticket);
                                    data_send.put("group_id", get_id_group);
                                    if (str_student != null){
                                        data_send.put("students", str_student);
                                    }
                                    if (bitmap != null) {
                                        // The image is compressed and encoded only here, once per
                                        // send, so its size adds to the POST body.
                                        data_send.put("image_name", image_to_string(bitmap));
                                    }

                                    return data_send;
                                }
                            };
                            requestQueue.add(request);

                            dialog_load = new ProgressDialog(getActivity());
                            dialog_load.setMessage("لطفا صبر کنید ...");
                            dialog_load.setCancelable(false);
                            // Cancel only dismisses the dialog. The queued request still runs, and
                            // its callbacks still toast and may open Messages.
                            dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "لغو", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog_load.dismiss();
                                }
                            });
                            dialog_load.show();
                        } else {
                            Toast.makeText(getActivity(), "لطفا عنوان و متن را وارد نمایید.", Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                }

            }
        });
        return v;
    }


    //Load Student Group
    public void load_student_group(final String id_group) {
        // Resets the student choice and empties the picker list before fetching, so a failed or
        // error reply leaves the picker with no students rather than the previous group's.
        img_clear_selection.setVisibility(View.GONE);
        btn_select_student.setText("انتخاب دانش پژوه");
        ary_student_id.clear();
        ar_already_user_chosen.clear();
        tempMainListOfAdapter.clear();


        if (isNetworkAvailable()) {
            // Same endpoint as the first load, with group_id added. Only response_students is read
            // here, so the spinner's groups stay as loaded.
            request = new StringRequest(Request.Method.POST, apiUrl.url_ticket_load_group_student, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        jsonObject = new JSONObject(response);
                        JSONArray jsonArray_students = jsonObject.getJSONArray("response_students");
                        JSONObject object = jsonArray_students.getJSONObject(0);
                        String get_status = object.getString("id");

                        if (get_status.equals("false")) {
                            String get_message = object.getString("message");
                            Toast.makeText(getActivity(), get_message, Toast.LENGTH_LONG).show();
                        } else {
                            int len = jsonArray_students.length();
                            sp_id_student = new String[len];
                            sp_value_student = new String[len];

                            for (int i = 0; i < len; i++) {
                                JSONObject json_data_student = jsonArray_students.getJSONObject(i);
                                sp_id_student[i] = json_data_student.getString("id");
                                sp_value_student[i] = json_data_student.getString("fullname");



                                String fullname = json_data_student.getString("fullname");
                                MultiSelectModel multiSelectModel = new MultiSelectModel(Integer.parseInt(json_data_student.getString("id")), fullname);
                                tempMainListOfAdapter.add(multiSelectModel);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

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
                    Map<String, String> data_send = new HashMap<String, String>();
                    data_send.put("username", username);
                    data_send.put("password", password);
                    // The group id comes from sp_id_group at the spinner's selected index.
                    data_send.put("group_id", id_group);

                    return data_send;
                }
            };
            requestQueue.add(request);

            dialog_load = new ProgressDialog(getActivity());
            dialog_load.setMessage("در حال بارگذاری");
            dialog_load.setCancelable(false);
            dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "بازگشت", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent_main = new Intent(getActivity(), MainActivity.class);
                    startActivity(intent_main);
                }
            });
            dialog_load.show();
        } else {
            dialog_connection();
        }
    }

    public void dialog_selection() {

        // Opens the student picker over the current picker list. Submitting replaces the stored
        // choice, and cancelling leaves it unchanged.
        new MultiSelectDialog()
                .title("انتخاب دانش پژوه") //setting title for dialog
                .titleSize(20)
                .positiveText("انتخاب")
                .negativeText("لغو")
                .setMinSelectionLimit(0) //you can set minimum checkbox selection limit (Optional)
                .setMaxSelectionLimit(tempMainListOfAdapter.size()) //you can set maximum checkbox selection limit (Optional)
                .preSelectIDsList(ar_already_user_chosen) //List of ids that you need to be selected
                .multiSelectList(tempMainListOfAdapter) // the multi select model list with ids and name
                .onSubmit(new MultiSelectDialog.SubmitCallbackListener() {
                    @Override
                    public void onSelected(ArrayList<Integer> selectedIds, ArrayList<String> selectedNames, String dataString) {

                        // The picker opens with the last pick checked, and what it returns replaces
                        // that pick.
                        ary_student_id.clear();
                        ar_already_user_chosen.clear();
                        ar_already_user_chosen.addAll(selectedIds);
                        // The contains check stops the same id from being added twice. Example:
                        // ids [12, 7] become "12" and "7", and the label shows a count of 2.
                        for (int i = 0; i < selectedIds.size(); i++) {
                            if(!ary_student_id.contains(Integer.toString(selectedIds.get(i)))){
                                ary_student_id.add(Integer.toString(selectedIds.get(i)));
                            }
                        }

                        if (ary_student_id.size() > 0){
                            img_clear_selection.setVisibility(View.VISIBLE);
                            int count = ary_student_id.size();
                            // The count in the label comes from ary_student_id after duplicates
                            // are removed.
                            String text_button = "انتخاب دانش پژوه" + " (" + count + " نفر انتخاب شد) ";
                            btn_select_student.setText(text_button);
                        }else {
                            String text_button = "انتخاب دانش پژوه" ;
                            btn_select_student.setText(text_button);
                        }

                    }

                    @Override
                    public void onCancel() {
                        Toast.makeText(getActivity(),"لغو شد",Toast.LENGTH_LONG).show();
                    }

                }).show(getFragmentManager(), "multiSelectDialog");
    }

    /**
     * Returns true only when an active network exists and reports itself connected. The lookup is
     * stored in the two fields on every call.
     */
    private boolean isNetworkAvailable() {
        connectivityManager = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Shows a dialog that cannot be cancelled, so its retry button is the only way out.
     */
    private void dialog_connection() {
        di = new Dialog(getActivity());
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button btn = di.findViewById(R.id.dialogwifi_btnretry);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry restarts the host activity with the intent it was started with, which
                // rebuilds this fragment and repeats the initial load.
                Intent intent = getActivity().getIntent();
                getActivity().finish();
                startActivity(intent);
            }
        });
        di.setCancelable(false);
        di.show();
    }

    //Handle Permission Request Results
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Results arrive here because checkPermission calls the fragment's own requestPermissions.
        // Code 200 continues to image selection on a grant.
        switch (requestCode) {
            case ReadExternalRequestCode:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    selectImage();
                } else {
                    Toast.makeText(getActivity(), "دسترسی داده نشد!", Toast.LENGTH_LONG).show();
                }
                break;
            case REQUEST_PERMISSION_CODE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //granted
                    Toast.makeText(getActivity(), "دسترسی داده شد.", Toast.LENGTH_LONG).show();
                } else {
                    //not granted
                    Toast.makeText(getActivity(), "دسترسی داده نشد.", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Returns true below Android M or when storage reading is already granted. Otherwise it starts
     * a permission request, optionally after an explanation dialog, and returns false.
     */
    public boolean checkPermission(final Context context) {
        int currentAPIVersion = Build.VERSION.SDK_INT;
        if (currentAPIVersion >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // The cast needs the passed context to be an Activity. The click handler passes
                // getActivity().
                Activity activity = (Activity) context;
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                    alertBuilder.setCancelable(true);
                    alertBuilder.setTitle("Permission necessary");
                    alertBuilder.setMessage("External storage permission is necessary");
                    alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        public void onClick(DialogInterface dialog, int which) {
                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, ReadExternalRequestCode);
                        }
                    });
                    AlertDialog alert = alertBuilder.create();
                    alert.show();

                } else {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, ReadExternalRequestCode);
                }
                // False tells the caller to wait: the choice arrives later in
                // onRequestPermissionsResult with code 200.
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Turns the chosen image into text for the image_name form field.
     */
    private String image_to_string(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // JPEG at quality 60 out of 100 keeps the upload smaller than the decoded bitmap.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream);
        byte[] image_bytes = byteArrayOutputStream.toByteArray();
        // Base64.DEFAULT wraps the output with line breaks, which the server receives as part of
        // the field.
        return Base64.encodeToString(image_bytes, Base64.DEFAULT);
    }

    /**
     * Second permission gate: camera and external storage writing must both be granted before the
     * picker options appear. A denial ends the flow with no message.
     */
    void selectImage() {
        Dexter.withActivity(getActivity())
                .withPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                if (report.areAllPermissionsGranted()) {
                    showImagePickerOptions();
                }

            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // Continues straight to the system request without showing any explanation.
                token.continuePermissionRequest();
            }
        }).check();
    }

    /**
     * The listener chosen here decides which picker intent is launched.
     */
    private void showImagePickerOptions() {
        ImagePickerActivity.showImagePickerOptions(getActivity(), new ImagePickerActivity.PickerOptionListener() {
            @Override
            public void onTakeCameraSelected() {
                launchCameraIntent();
            }

            @Override
            public void onChooseGallerySelected() {
                launchGalleryIntent();
            }
        });
    }

    /**
     * Option 0 asks ImagePickerActivity for a camera shot. Square ratio values and a size cap are
     * passed as extras.
     */
    private void launchCameraIntent() {
        Intent intent = new Intent(getActivity(), ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 0);

        // setting aspect ratio
        intent.putExtra("lock_aspect_ratio", false);
        intent.putExtra("aspect_ratio_x", 1);
        intent.putExtra("aspect_ratio_Y", 1);

        // setting maximum bitmap width and height
        intent.putExtra("set_bitmap_max_width_height", true);
        // The width and height limits of 1000 apply only to camera pictures, since the gallery
        // intent sets no maximum.
        intent.putExtra("max_width", 1000);
        intent.putExtra("max_height", 1000);

        startActivityForResult(intent, REQUEST_IMAGE);
    }

    /**
     * Option 1 asks ImagePickerActivity for a gallery pick, with a 16:9 ratio and no size limit
     * extras.
     */
    private void launchGalleryIntent() {
        Intent intent = new Intent(getActivity(), ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 1);

        // setting aspect ratio
        intent.putExtra("lock_aspect_ratio", false);
        intent.putExtra("aspect_ratio_x", 16);
        intent.putExtra("aspect_ratio_Y", 9);

        // Both intents use REQUEST_IMAGE, so onActivityResult handles camera and gallery results
        // the same way.
        startActivityForResult(intent, REQUEST_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Other request codes, or a cancelled picker, leave the current bitmap as it is.
        if (requestCode == REQUEST_IMAGE && resultCode == Activity.RESULT_OK) {

            // The picker returns the image location as a Uri in the path extra. The full image is
            // then decoded from it.
            Uri uri = data.getParcelableExtra("path");
            try {
                // This bitmap is sent to the server with the message
                bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), uri);


                //Show Delete Pic Button
                btn_file_delete.setVisibility(View.VISIBLE);
                // If decoding throws IOException the assignment above never happens, so any
                // earlier bitmap and button state stay as they were.
                Toast.makeText(getActivity(),"تصویر انتخاب شد...",Toast.LENGTH_LONG).show();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    //Get Group List User Adapter
    public class Sp_Group_ar extends ArrayAdapter<String> {
        /**
         * Adapter for the group spinner. The closed spinner and its drop-down list both use the
         * same custom row.
         */
        public Sp_Group_ar(Context context, int resource, String[] objects) {
            super(context, resource, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        /**
         * Inflates a new sp_search_test row for each call without reusing convertView, and puts
         * the group title into tv_title_item.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View mySpinner = inflater.inflate(R.layout.sp_search_test, parent, false);

            TextView tv_title_item = mySpinner.findViewById(R.id.tv_title_item);
            // Reads the title from the fragment's sp_value_group by position. This matches the
            // adapter's items because that same array was passed to the constructor.
            tv_title_item.setText(""+sp_value_group[position]);

            return mySpinner;
        }
    }
    //End Adapter

}
