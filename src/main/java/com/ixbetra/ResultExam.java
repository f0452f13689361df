/*
 * Shows the result of one exam: onCreate reads stored credentials, takes an exam_id from the
 * launching intent and POSTs all three to the report endpoint through Volley, behind a
 * non-cancellable loading dialog. The success listener fills the score text views, draws a
 * three-slice pie chart of correct, wrong and empty answers, and renders the server's HTML answer
 * sheet in a WebView. A server error opens a blocking dialog, and a transport or JSON failure
 * shows a toast. With no connection the request is never built and a retry dialog restarts the
 * activity instead. Back, the home arrow and the error dialog all route to the Reports screen on
 * tab1.
 */
package com.ixbetra;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ResultExam extends AppCompatActivity {

    /**
     * Default of "0" holds until a successful response overwrites it, together with type_exam.
     */
    private String status = "0";
    private String type_exam = "";
    private String ex_lesson;
    private String text_comment = "";
    private String password;
    /**
     * Holds the last parsed response, written and read only inside the success listener.
     */
    private JSONObject jsonObject;
    private String username;
    /**
     * Created after the request is queued. This works because Volley posts responses to the main
     * thread, so onCreate returns before either listener can call dismiss on it.
     */
    ProgressDialog dialog_load;
    DbHelper mydb;
    private ConnectivityManager connectivityManager;
    private NetworkInfo activeNetworkInfo;
    private RequestQueue requestQueue;
    private StringRequest request;
    private Dialog di;
    ApiUrl apiUrl = new ApiUrl();
    private String exam_id;
    private String ex_test_id;
    private String ex_test_name;
    private String type_test;
    private WebView webv_html_answer;
    private Typeface font_iransan;
    PieChart pieChart;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.result_exam);
        // Forces right-to-left layout for the Persian UI. setLayoutDirection needs API 17, which
        // is why onCreate carries the RequiresApi annotation.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        ActionBar actionBar=getSupportActionBar();
        // Loaded once and reused for the action bar title, the chart value labels and the chart
        // centre text.
        font_iransan=Typeface.createFromAsset(getAssets(),"fonts/IRANSansWeb.ttf");
        TextView text=new TextView(getApplicationContext());
        RelativeLayout.LayoutParams params4=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        text.setLayoutParams(params4);
        text.setText("کارنامه");
        text.setTextSize(21);
        text.setTextColor(Color.WHITE);
        text.setTypeface(font_iransan);
        // DISPLAY_SHOW_CUSTOM alone drops the default title, so only the TextView set below is
        // shown, next to the up arrow enabled after it.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(text);

        actionBar.setDisplayHomeAsUpEnabled(true);

        // On API 16 to 19 inclusive the queue uses a HurlStack built with TLSSocketFactory. If
        // that constructor throws either exception, a default HurlStack is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT){
            HurlStack hurlStack;
            try{
                hurlStack=new HurlStack(null,new TLSSocketFactory());
            }catch (KeyManagementException e){
                e.printStackTrace();
                hurlStack=new HurlStack();
            }catch (NoSuchAlgorithmException e){
                e.printStackTrace();
                hurlStack=new HurlStack();
            }
            requestQueue=Volley.newRequestQueue(this,hurlStack);

        }else {
            requestQueue=Volley.newRequestQueue(this);
        }


        //value username and pass from database
        mydb=new DbHelper(this);
        // Column 1 of the returned cursor is read as the username and column 2 as the password.
        // The cursor is closed before the helper so both are released once the values are copied
        // into fields.
        Cursor rs=mydb.query_user();
        username=rs.getString(1);
        password=rs.getString(2);

        rs.close();
        mydb.close();

        Intent intent=getIntent();
        // Sent unchanged as the exam_id POST parameter, and kept in the intent that the retry
        // dialog reuses.
        exam_id=intent.getStringExtra("exam_id");


        // The request and the loading dialog exist only on this branch. Offline, the user sees
        // only the retry dialog.
        if ( isNetworkAvailable()==true ){
            request=new StringRequest(Request.Method.POST, apiUrl.url_report_result_exam, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        jsonObject=new JSONObject(response);
                        // The success flag is compared as the string "true", so any other value,
                        // including "1", takes the error-dialog branch.
                        if (jsonObject.getString("success").equals("true")) {
                            TextView re_date_exam=findViewById(R.id.re_date_exam);
                            TextView re_total_time=findViewById(R.id.re_total_time);
                            TextView re_answer_correct=findViewById(R.id.re_answer_correct);
                            TextView re_answer_wrong=findViewById(R.id.re_answer_wrong);
                            TextView re_answer_empty=findViewById(R.id.re_answer_empty);
                            TextView re_res_p=findViewById(R.id.re_res_p);
                            TextView re_res_n=findViewById(R.id.re_res_n);

                            status=jsonObject.getString("status");
                            type_exam=jsonObject.getString("type_exam");

                            re_date_exam.setText(jsonObject.getString("date_exam"));
                            re_total_time.setText(jsonObject.getString("time_answer"));
                            re_answer_correct.setText(jsonObject.getString("count_correct"));
                            re_answer_wrong.setText(jsonObject.getString("count_wrong"));
                            re_answer_empty.setText(jsonObject.getString("count_empty"));
                            re_res_p.setText(jsonObject.getString("result_p"));
                            re_res_n.setText(jsonObject.getString("result_n"));

                            // The guess section is made visible only when user_guess is anything
                            // but "0". Otherwise it keeps the visibility set in the layout.
                            if(!jsonObject.getString("user_guess").equals("0")){
                                LinearLayout ln_guess=findViewById(R.id.ln_guess);
                                ln_guess.setVisibility(View.VISIBLE);

                                TextView re_guess_result_p=findViewById(R.id.re_guess_result_p);
                                TextView re_guess_result_n=findViewById(R.id.re_guess_result_n);

                                re_guess_result_p.setText(jsonObject.getString("guess_result_p"));
                                re_guess_result_n.setText(jsonObject.getString("guess_result_n"));
                            }



                            // The counts arrive as strings and are parsed for the chart entries. A
                            // non-numeric value throws NumberFormatException, which the
                            // JSONException catch below does not handle.
                            final float count_correct=Float.parseFloat(jsonObject.getString("count_correct"));
                            final float count_wrong=Float.parseFloat(jsonObject.getString("count_wrong"));
                            final float count_empty=Float.parseFloat(jsonObject.getString("count_empty"));

                            // generating graph and adding score to the graph
                            pieChart=findViewById(R.id.idPieChart);
                            // Each Entry's x-index (0, 1, 2) selects its label in labels and its
                            // color in setColors. Keep all three lists in the same order: correct,
                            // wrong, empty.
                            ArrayList<Entry> entries=new ArrayList<>();
                            // Slice size is proportional to the value. For example, 12 correct, 5
                            // wrong and 3 empty out of 20 give arcs of 216, 90 and 54 degrees.
                            entries.add(new Entry(count_correct,0));
                            entries.add(new Entry(count_wrong,1));
                            entries.add(new Entry(count_empty,2));

                            ArrayList<String> labels=new ArrayList<>();
                            labels.add("صحیح");
                            labels.add("نادرست");
                            labels.add("بدون پاسخ");

                            PieDataSet data_set=new PieDataSet(entries,"نمرات");
                            // This PieData constructor pairs the label list with the data set by
                            // index, so labels[0] names the correct slice.
                            PieData pie_data=new PieData(labels,data_set);
                            pieChart.setData(pie_data);
                            data_set.setValueTextSize(8);
                            data_set.setValueTypeface(font_iransan);

                            // Slices animate in along the Y axis over 3000 milliseconds.
                            pieChart.animateY(3000);
                            data_set.setColors(new int[]{Color.GREEN,Color.RED,Color.YELLOW});
                            pieChart.setCenterTextSize(16);
                            pieChart.setCenterTextTypeface(font_iransan);
                            pieChart.setCenterText("نمودار نتیجه");
                            // An empty description suppresses the chart's default description
                            // text, and the legend is disabled below, so only slice labels and
                            // values appear.
                            pieChart.setDescription("");
                            pieChart.setCenterTextTypeface(font_iransan);
                            pieChart.getLegend().setEnabled(false);

                            webv_html_answer=findViewById(R.id.wp_html_answer);
                            webv_html_answer.getSettings().setJavaScriptEnabled(true);
                            // Wraps the server's html_answer fragment in a page that declares the
                            // bundled IRANSans asset as a web font and right-aligns body, p and
                            // span text.
                            String htmlPage="<html><head><style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}" +
                                    "body,p,span {font-family: MyFont;font-size: medium;text-align:right;}</style></head><body>" +jsonObject.getString("html_answer") +
                                    "</body></html>";
                            webv_html_answer.loadDataWithBaseURL("",htmlPage,"text/html","UTF-8","");
                            // Three outcomes. If show_answer is "1" and time_show_answer is not
                            // "0", the title_time_show_answer toast shows. If show_answer is "1"
                            // and time_show_answer is "0", no toast shows. For any other
                            // show_answer, the title_show_answer toast shows.
                            if(jsonObject.getString("show_answer").equals("1")){
                                if(!jsonObject.getString("time_show_answer").equals("0")){
                                    Toast.makeText(getApplicationContext(),jsonObject.getString("title_time_show_answer"),Toast.LENGTH_LONG).show();
                                }
                            }else{
                                Toast.makeText(getApplicationContext(),jsonObject.getString("title_show_answer"),Toast.LENGTH_LONG).show();
                            }



                        } else {
                            // The dialog can't be cancelled, so the server's error message stays on
                            // screen until its button leaves for Reports.
                            AlertDialog.Builder builder=new AlertDialog.Builder(ResultExam.this);
                            builder.setMessage(jsonObject.getString("error"));
                            builder.setCancelable(false);
                            builder.setNeutralButton("بازگشت", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onBackPressed();
                                }
                            });
                            builder.show();
                        }
                    } catch (JSONException e) {
                        // A malformed body or a missing key lands here. The toast replaces any
                        // partial UI, and execution still falls through to the dismiss below.
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(),"اتصال به سرور با مشکل مواجه شد.",Toast.LENGTH_LONG).show();
                    }
                    // Reached after both the success path and the error-dialog path, so the error
                    // dialog appears while the loading dialog closes.
                    dialog_load.dismiss();
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network or HTTP failures only dismiss the loading dialog and toast. The
                    // activity stays open with empty fields until the user leaves or backs out.
                    dialog_load.dismiss();
                    Toast.makeText(getApplicationContext(),"اتصال به سرور با مشکل مواجه شد.",Toast.LENGTH_LONG).show();
                }
            }){
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("username", username);
                    params.put("password", password);
                    params.put("exam_id", exam_id);
                    return params;
                }
            };

            requestQueue.add(request);
            dialog_load=new ProgressDialog(ResultExam.this);
            dialog_load.setMessage("در حال بارگذاری");
            dialog_load.setCancelable(false);
            // The loading dialog's only way out is this button. It opens Reports on tab1 without
            // FLAG_ACTIVITY_CLEAR_TOP, unlike onBackPressed, so the request may still complete
            // behind the new screen.
            dialog_load.setButton(ProgressDialog.BUTTON_NEGATIVE, "بازگشت", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Intent intent=new Intent(ResultExam.this,Reports.class);
                    Bundle mybundle=new Bundle();
                    mybundle.putString("gototab","tab1");
                    intent.putExtras(mybundle);
                    startActivity(intent);
                }
            });
            dialog_load.show();

        }else{

            dialog_connection();

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow enabled in onCreate is handled the same as the back key.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its font handling to views inflated by
        // this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    private boolean isNetworkAvailable(){
        // Stores the manager and network info in fields. It returns true only when an active
        // network exists and reports itself connected.
        connectivityManager=(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo=connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo!=null && activeNetworkInfo.isConnected();
    }

    private void dialog_connection(){
        // The title is removed and the layout set before show. Being non-cancellable, the dialog
        // can be left only through its retry button.
        di=new Dialog(ResultExam.this);
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button dialogButton=di.findViewById(R.id.dialogwifi_btnretry);
        // on retry, restart this activity
        dialogButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Reusing getIntent() carries exam_id into the new instance, so the restarted
                // activity asks for the same exam. Finishing first keeps two copies off the back
                // stack.
                Intent intent=getIntent();
                finish();
                startActivity(intent);
            }
        });
        di.setCancelable(false);
        di.show();

    }

    @Override
    public void onBackPressed() {
        // Back never calls super. Instead it always opens Reports on tab1 with
        // FLAG_ACTIVITY_CLEAR_TOP, which, when Reports is already in the task, clears the
        // activities above it, this one included.
        Intent intent=new Intent(ResultExam.this,Reports.class);
        Bundle mybundle=new Bundle();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mybundle.putString("gototab","tab1");
        intent.putExtras(mybundle);
        startActivity(intent);
    }
}
