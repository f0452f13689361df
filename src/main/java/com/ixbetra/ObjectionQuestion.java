/*
 * Shows a list of question objections fetched from a server and lets the user open one, read its
 * question and send a text and/or image answer. onCreate loads stored credentials, posts them to
 * the list endpoint, and fills parallel string arrays that back the CustomListt adapter. Tapping a
 * row passes that row's id to dialog_objection, which reuses one dialog, loads the question HTML
 * into a WebView and wires the send button to postData_Add_Message. An image picked through
 * ImagePickerActivity is kept in the bitmap field until sent, removed, or the activity restarts.
 * Each request shares one Volley queue and the dialog_load progress dialog.
 */
package com.ixbetra;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ObjectionQuestion extends AppCompatActivity {
    ApiUrl apiUrl = new ApiUrl() ;
    private String username , password;
    private StringRequest request;
    private RequestQueue requestQueue;
    /**
     * Parallel arrays, one entry per objection, all sized from the same JSON array, so index i in
     * each describes the same list row.
     */
    private String [] obj_id ,date_obj, lesson_obj , student_name, testid_obj, testname_obj , status_obj ,  comment_obj;
    private Button btn_file_delete,btn_send_text_image;
    /**
     * di is the no-connection dialog; di_faq_comment is built once in onCreate and reused for
     * every objection opened.
     */
    private Dialog di ,di_faq_comment;
    ListView listView ;
    DbHelper mydb;
    private NetworkInfo activeNetworkInfo;
    private ConnectivityManager connectivityManager;
    /**
     * Replaced with a new ProgressDialog each time a list load or answer is sent; the response and
     * error callbacks dismiss whichever one is current.
     */
    ProgressDialog dialog_load;
    private JSONArray jsonArray1;
    private JSONObject jsonObject;
    /**
     * Image chosen for the answer; null means no image. It stays set across openings of the answer
     * dialog until the delete button clears it.
     */
    private Bitmap bitmap;
    /**
     * Request code matched in onActivityResult to recognise the ImagePickerActivity result.
     */
    public static final int REQUEST_IMAGE = 100;

    /**
     * setLayoutDirection below needs API 17, which this annotation declares.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_objection_main);
        // Forces right-to-left layout for the whole window regardless of device locale.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        ActionBar actionbar = getSupportActionBar();
        listView = findViewById(R.id.list);
        di_faq_comment = new Dialog(this);
        di_faq_comment.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The answer dialog and its two buttons are looked up once here so dialog_objection and
        // onActivityResult can change the same button instances.
        di_faq_comment.setContentView(R.layout.dialog_show_objection);
        btn_file_delete = di_faq_comment.findViewById(R.id.btn_file_delete);
        btn_send_text_image = di_faq_comment.findViewById(R.id.btn_send_text_image);
        Typeface myCuztomFont=Typeface.createFromAsset(getAssets(), "fonts/IRANSansWeb.ttf");

        // A TextView in the shared font replaces the default action bar title; DISPLAY_SHOW_CUSTOM
        // below makes it visible.
        TextView text2 = new TextView(getApplicationContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        text2.setLayoutParams(layoutParams);
        text2.setText("اعتراض به سوال ها");
        text2.setTextSize(21);
        text2.setTextColor(Color.WHITE);
        text2.setTypeface(myCuztomFont) ;

        actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionbar.setCustomView(text2);
        actionbar.setDisplayHomeAsUpEnabled(true);
        // On API 16 to 19 the queue uses a HurlStack built with TLSSocketFactory; if creating that
        // factory throws, a plain HurlStack is used instead so the queue is still created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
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
            requestQueue = Volley.newRequestQueue(this, hurlStack);
        } else {
            requestQueue = Volley.newRequestQueue(ObjectionQuestion.this);
        }
        mydb = new DbHelper(this);
        // Reads columns 1 and 2 without moving the cursor, so it expects query_user to return a
        // cursor already positioned on the user row.
        Cursor cur = mydb.query_user();
        username = cur.getString(1);
        password  = cur.getString(2);
        cur.close();
        mydb.close();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i maps straight into obj_id because the adapter is built from these
                // same arrays in the same order.
                String objid = obj_id[i];
                dialog_objection(objid);
            }
        });

    // With no connection nothing is requested and the retry dialog is shown instead.
    if(isNetworkAvailable()) {
        request = new StringRequest(Request.Method.POST, apiUrl.url_objection_list, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    jsonObject = new JSONObject(response);
                    // An empty response_objection array makes getJSONObject(0) throw
                    // JSONException, which the catch below absorbs, leaving the list empty.
                    jsonArray1 = jsonObject.getJSONArray("response_objection");
                    int arraysize = jsonArray1.length();
                    // The server marks "no results" by putting the string false in the first
                    // element's objid.
                    String check_obj_id = jsonArray1.getJSONObject(0).getString("objid");
                    if (check_obj_id.equals("false")) {
                        AlertDialog alertDialog;
                        alertDialog = new AlertDialog.Builder(ObjectionQuestion.this).create();
                        alertDialog.setMessage("هیچ موردی پیدا نشد ");
                        alertDialog.setCancelable(false);
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "بازگشت", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Starts MainActivity without finishing this activity.
                                Intent intent = new Intent(ObjectionQuestion.this, MainActivity.class);
                                ObjectionQuestion.this.startActivity(intent);
                            }
                        });
                        alertDialog.show();
                    } else {
                        obj_id = new String[arraysize];
                        date_obj = new String[arraysize];
                        lesson_obj = new String[arraysize];
                        student_name = new String[arraysize];
                        testid_obj = new String[arraysize];
                        testname_obj = new String[arraysize];
                        status_obj = new String[arraysize];
                        comment_obj = new String[arraysize];

                        // Copies every field of element i into slot i of the arrays; a missing key
                        // throws JSONException and stops the loop there.
                        for (int i = 0; i < arraysize; i++) {

                            JSONObject json_objection = jsonArray1.getJSONObject(i);
                            obj_id[i] = json_objection.getString("objid");
                            date_obj[i] = json_objection.getString("date_send");
                            lesson_obj[i] = json_objection.getString("lesson");
                            student_name[i] = json_objection.getString("student");
                            testid_obj[i] = json_objection.getString("test_id");
                            testname_obj[i] = json_objection.getString("test_name");
                            status_obj[i] = json_objection.getString("status");
                            comment_obj[i] = json_objection.getString("message");
                            CustomListt customLis = new CustomListt(ObjectionQuestion.this, obj_id, date_obj, lesson_obj, student_name, testid_obj, testname_obj, status_obj, comment_obj);
                            listView.setAdapter(customLis);
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                // Runs after both the success and exception paths, so the spinner closes even when
                // parsing fails.
                dialog_load.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog_load.dismiss();
                Toast.makeText(ObjectionQuestion.this, "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
            }
        }) {
            // Sent as form fields of the POST body; the same two credentials accompany every
            // request in this class.
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("username", username);
                hashMap.put("password", password);
                return hashMap;
            }
        };
        requestQueue.add(request);
            // Created after the request is queued; Volley delivers responses on the main thread,
            // so the callbacks run only after onCreate returns and dialog_load is already
            // assigned.
            dialog_load = new ProgressDialog(this);
            dialog_load.setMessage("در حال بارگذاری");
            dialog_load.setCancelable(false);
            dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "بازگشت", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(ObjectionQuestion.this, MainActivity.class);
                    ObjectionQuestion.this.startActivity(intent);
                }
            });
            dialog_load.show();
        }else{
            dialog_connection();
        }



    }


    //back navigation
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) arrow acts as the back button; other items go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    //custom font
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply custom fonts to inflated views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    /**
     * Adapter that draws one objection per row from the parallel arrays handed to it.
     */
    class CustomListt extends ArrayAdapter<String> {
        private String[] obj_id ,date_obj, lesson_obj , student_obj , testid_obj, testname_obj , status_obj, comment_obj;
        private Activity context;

        public CustomListt(Activity context, String[] obj_id ,String[] date_obj,String[] lesson_obj ,String[] student_obj ,String[] testid_obj,String[] testname_obj ,String[] status_obj,String[] comment_obj)
        {
            // date_obj is the adapter's backing list, so getCount equals its length and every
            // other array must be at least that long.
            super(context, R.layout.list_objection ,date_obj );

            this.context = context;
            this.obj_id = obj_id;
            this.date_obj = date_obj ;
            this.lesson_obj = lesson_obj;
            this.student_obj = student_obj;
            this.testid_obj = testid_obj ;
            this.testname_obj = testname_obj ;
            this.status_obj	= status_obj ;
            this.comment_obj = comment_obj ;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            // A fresh row is inflated for every position instead of reusing convertView; the
            // annotation silences the matching lint warning.
            @SuppressLint("ViewHolder") View rol_view = inflater.inflate(R.layout.list_objection, null, true);

            TextView txt_status = rol_view.findViewById(R.id.status);
            TextView txt_test_id = rol_view.findViewById(R.id.test_id);
            TextView txt_q_id = rol_view.findViewById(R.id.q_id);
            TextView txt_lesson = rol_view.findViewById(R.id.lesson);
            TextView txt_date = rol_view.findViewById(R.id.date);
            TextView txt_test_name = rol_view.findViewById(R.id.test_name) ;
            String status = status_obj[position] ;
            // Only this one exact status text gets the greenlight background; any other value,
            // including different spacing, uses colorAccent.
            if(status.equals("پاسخ داده شد")){
                txt_status.setBackgroundResource(R.color.greenlight);
            }else{
                txt_status.setBackgroundResource(R.color.colorAccent);
            }
            txt_date.setText(date_obj[position]);
            txt_lesson.setText("درس : "+lesson_obj[position]);
            // The q_id view shows the student's name.
            txt_q_id.setText(student_obj[position]);
            txt_test_id.setText("کد آزمون : "+testid_obj[position]);
            txt_status.setText(status_obj[position]);
            txt_test_name.setText("آزمون : "+testname_obj[position]);

            return  rol_view ;
        }
    }
    /**
     * True only when there is an active network that reports itself connected; a null active
     * network counts as offline.
     */
    private boolean isNetworkAvailable() {
        connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    /**
     * The retry button restarts the activity with its original intent, so onCreate runs again and
     * rechecks the network.
     */
    private void dialog_connection(){
        di = new Dialog(this);
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        final Button btn_retry = di.findViewById(R.id.dialogwifi_btnretry);
        btn_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = getIntent();
                // finish comes before startActivity so the old instance leaves the back stack and
                // the new one reloads the list.
                finish();
                startActivity(intent);
            }
        });
        // Not cancelable, so the only way forward is the retry button.
        di.setCancelable(false);
        di.show();
    }

    /**
     * Opens the shared answer dialog for one objection id and requests its question text.
     */
    private void dialog_objection(String objid) {
            final EditText txt_message_debug = di_faq_comment.findViewById(R.id.txt_comment);
            final ImageButton btn_select_image = di_faq_comment.findViewById(R.id.btn_select_image);
            final LinearLayout lnl_box_load = di_faq_comment.findViewById(R.id.lnl_box_load);

            // Each opening calls setOnClickListener again, replacing the previous listeners, so
            // the send button always uses the objid of the row tapped last.
            btn_file_delete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // Clearing the field is the only way to drop a picked image before
                        // sending.
                        bitmap = null;
                        btn_file_delete.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            btn_select_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onProfileImageClick();
                }
            });

            btn_send_text_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String message_debug = txt_message_debug.getText().toString().trim();
                    // Requires at least one of image or non-blank text; trim makes whitespace-only
                    // text count as empty.
                    if (bitmap == null && message_debug.length() <= 0) {
                        Toast.makeText(getApplicationContext(), "لطفا تصویر یا متن مورد نظر را وارد نمایید", Toast.LENGTH_LONG).show();
                    } else {
                        postData_Add_Message(objid,message_debug);
                    }
                }
            });
            if(isNetworkAvailable()) {
                request = new StringRequest(Request.Method.POST, apiUrl.url_objection_show, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            jsonObject = new JSONObject(response);
                            // success is compared as a string, so only the exact text true counts;
                            // a missing key throws and falls into the catch.
                            boolean success = jsonObject.getString("success").equals("true");
                            if (success) {
                                // The loading box is hidden only when the question arrives; on
                                // failure it stays visible.
                                lnl_box_load.setVisibility(View.GONE);
                                String question = jsonObject.getString("question");
                                // Wraps the server's question HTML in a page that loads the
                                // bundled font from assets, aligns text right, and caps images at
                                // the WebView width.
                                String question_f = "<html><head><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}body,p,span {font-family: MyFont;font-size: medium;text-align:right;}img {max-width: 100% !important;height: auto;} </style></head><body>" + question + "</body></html>";
                                WebView wb_answer = di_faq_comment.findViewById(R.id.wb_answer);
                                wb_answer.getSettings().setJavaScriptEnabled(true);
                                // An empty base URL and history URL are passed; the font URL
                                // inside the page is absolute, so it does not depend on the base.
                                wb_answer.loadDataWithBaseURL("", question_f, "text/html", "UTF-8", "");
                            } else {
                                Toast.makeText(ObjectionQuestion.this, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                        dialog_load.dismiss();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(ObjectionQuestion.this, "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put("username", username);
                        hashMap.put("password", password);
                        // obj_id tells the server which objection's question to return.
                        hashMap.put("obj_id", objid);
                        return hashMap;
                    }
                };
                requestQueue.add(request);

            }else{
                dialog_connection();
            }

        ImageView deletdialog = di_faq_comment.findViewById(R.id.img_di_close);
        deletdialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                di_faq_comment.dismiss();
            }
        });
        // Unlike the connection dialog, this one closes on back or an outside tap, as well as
        // through the close icon.
        di_faq_comment.setCancelable(true);
        di_faq_comment.show();

    }
// انتخاب تصویر از گالری یا دوربین جهت ارسال نظر با تصویر
    public void onProfileImageClick() {
        // Asks for camera and storage permissions together; the picker opens only if every
        // requested permission is granted.
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            showImagePickerOptions();
                        } else {
                            Toast.makeText(getApplicationContext(), "دسترسی داده نشد!", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Continues straight to the system permission prompt without showing any
                        // explanation first.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    private void showImagePickerOptions() {
        // ImagePickerActivity decides how the two choices are presented; each choice launches the
        // picker activity in a different mode.
        ImagePickerActivity.showImagePickerOptions(this, new ImagePickerActivity.PickerOptionListener() {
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

    private void launchCameraIntent() {
        Intent intent = new Intent(ObjectionQuestion.this, ImagePickerActivity.class);
        // Option 0 selects camera mode; the width and height extras cap the returned image at 1000
        // by 1000 pixels when set_bitmap_max_width_height is true.
        intent.putExtra("image_picker_option", 0);
        intent.putExtra("lock_aspect_ratio", false);
        intent.putExtra("aspect_ratio_x", 1);
        intent.putExtra("aspect_ratio_Y", 1);
        intent.putExtra("set_bitmap_max_width_height", true);
        intent.putExtra("max_width", 1000);
        intent.putExtra("max_height", 1000);
        startActivityForResult(intent, REQUEST_IMAGE);
    }

    private void launchGalleryIntent() {
        Intent intent = new Intent(ObjectionQuestion.this, ImagePickerActivity.class);
        // Option 1 selects gallery mode; a 16 by 9 ratio is passed but lock_aspect_ratio is false,
        // and no size limit is sent.
        intent.putExtra("image_picker_option", 1);
        intent.putExtra("lock_aspect_ratio", false);
        intent.putExtra("aspect_ratio_x", 16 );
        intent.putExtra("aspect_ratio_Y", 9);
        startActivityForResult(intent, REQUEST_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Cancelled or other results are ignored, so any previously picked bitmap stays as it was.
        if (requestCode == REQUEST_IMAGE && resultCode == Activity.RESULT_OK) {
            // The picker returns the image location as a Uri extra under the key path.
            Uri uri = data.getParcelableExtra("path");
            try {
                // If decoding throws IOException, bitmap keeps its previous value and the buttons
                // are left unchanged.
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                btn_file_delete.setVisibility(View.VISIBLE);
                // Shows the delete button and enables and restyles the send button once an image
                // is loaded.
                btn_send_text_image.setBackgroundResource(R.drawable.bottom);
                btn_send_text_image.setEnabled(true);

            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }
    /**
     * Sends the answer text and optional image for one objection; the check repeats the one in the
     * send button so direct callers are held to the same rule.
     */
    public void postData_Add_Message(final String obj_id , final String message) {
        if (bitmap == null && message.length() <= 0) {
            Toast.makeText(getApplicationContext(), "لطفا متن پیام یا تصویر را وارد کنید", Toast.LENGTH_LONG).show();
        } else {
            if (isNetworkAvailable()) {
                request = new StringRequest(Request.Method.POST, apiUrl.url_objection_answer, new Response.Listener<String>() {
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            boolean success = jsonObject.getString("success").equals("true");
                            if (success) {
                                dialog_load.dismiss();
                                di_faq_comment.dismiss();
                                Toast.makeText(getApplicationContext(), "درخواست شما با موفقیت ثبت شد." , Toast.LENGTH_LONG).show();
                                // On success the activity restarts through its own intent, which
                                // reloads the list with the updated status.
                                finish();
                                startActivity(getIntent());
                            } else {
                                // On failure the server's message is shown and the answer dialog
                                // stays open so the user can retry.
                                String message = jsonObject.getString("message");
                                Toast.makeText(getApplicationContext(), "" + message , Toast.LENGTH_LONG).show();
                            }
                            dialog_load.dismiss();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError volleyError) {
                        dialog_load.dismiss();
                        Toast.makeText(getApplicationContext(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put("username", username);
                        hashMap.put("password", password);
                        hashMap.put("text_answer", message);
                        hashMap.put("obj_id", obj_id);

                        // getParams runs when Volley builds the body, so the image encoded is
                        // whatever bitmap holds at send time, not when the button was pressed.
                        if (bitmap != null) {
                            hashMap.put("image_name", image_to_string(bitmap));
                        }
                        return hashMap;
                    }
                };

                // Timeout of 1,500,000 ms, which is 25 minutes, leaves room for large Base64 image
                // bodies; retries and backoff keep Volley's defaults.
                request.setRetryPolicy(new DefaultRetryPolicy(1500000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                requestQueue.add(request);
                dialog_load = new ProgressDialog(ObjectionQuestion.this);
                dialog_load.setMessage("لطفا صبر کنید ...");
                dialog_load.setCancelable(false);
                // The cancel button only closes the spinner; the queued request is not cancelled
                // and its callbacks still run.
                dialog_load.setButton(DialogInterface.BUTTON_NEGATIVE, "لغو", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialog_load.dismiss();
                    }
                });
                dialog_load.show();
            } else {
                dialog_connection();
            }
        }
    }
    /**
     * Compresses the bitmap to JPEG at quality 60 and Base64-encodes the bytes for the form field;
     * the DEFAULT flag inserts line breaks, about every 76 characters.
     */
    private String image_to_string(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream);
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
    }


}
