/*
 * Lets a user pick one of their past tests and page through its questions, each with a server-side
 * analysis. onCreateView reads the stored credentials from the local database, builds a Volley
 * queue and posts them to fetch the test list into static arrays. Choosing a name in the
 * searchable dialog takes the id after " - " and calls load_question, which fetches the questions,
 * builds numbered tiles and shows the first. load_q renders one question, sets the arrows and
 * calls load_analize, whose reply fills the title and html_result for dialog_analize. The field
 * q_id holds the index of the shown question and is shared by the arrows, the tiles and the reply
 * check.
 */
package com.ixbetra;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportTestQuestion extends Fragment {
    private String username, password;
    private TextView tv_load_test, tv_title_loading;
    private LinearLayout ln_footer, ln_count_test, ln_layout_number_question;
    private WebView wb_q;
    private FloatingActionButton fl_next, fl_back;
    private ProgressBar prg_load_date;
    private TextView tvq_status_counter;
    ListView listView;
    private Dialog di;
    private StringRequest request;
    private Dialog dialog_test_id, dialog_analize_question;
    private JSONArray jsonArray1;
    private JSONObject jsonObject;
    private String test_id;
    /**
     * These arrays are static, so their values outlive one fragment instance. arr_test_name starts
     * empty so the picker dialog always has an array to show. id_q, text_q and type_q are parallel
     * arrays indexed by question position, and all three are rebuilt together with the same
     * length.
     */
    private static String[] arr_test_name = new String[0], arr_test_id, id_q, text_q, type_q;
    private NetworkInfo activeNetworkInfo;
    private RequestQueue requestQueue;
    private ConnectivityManager connectivityManager;
    ApiUrl apiUrl = new ApiUrl();
    ProgressDialog dialog_load;
    DbHelper mydb;
    /**
     * q_id is a position in the question arrays, not a server id. count_all_question is the length
     * of those arrays and lets load_q spot the last index.
     */
    private int q_id = 0, count_all_question = 0;
    /**
     * html_result holds the analysis HTML for the question shown, or "0" when the server reported
     * no success; dialog_analize renders whatever it holds when opened.
     */
    private String html_result = "0";
    ArrayList<String> items = new ArrayList<>();
    ArrayAdapter<String> adapter;

    @SuppressLint("RestrictedApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list_test_question_report_main, container, false);
        tv_load_test = v.findViewById(R.id.tv_select_test);
        // Older Android versions need an explicit TLS socket factory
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
            // The queue gets the custom stack only on those versions; if the TLS factory cannot be
            // built, the default HurlStack is used instead.
            requestQueue = Volley.newRequestQueue(getActivity(), hurlStack);
        } else {
            requestQueue = Volley.newRequestQueue(getActivity());
        }

        mydb = new DbHelper(getActivity());
        // Column 1 of the cursor from query_user is read as the username and column 2 as the
        // password; both are copied into fields and posted with every request below.
        Cursor res = mydb.query_user();
        username = res.getString(1);
        password = res.getString(2);
        res.close();
        // The cursor and database are closed once the two strings have been copied out; nothing
        // later reads them again.
        mydb.close();

        listView = v.findViewById(R.id.list);
        ln_count_test = v.findViewById(R.id.ln_count);
        tv_title_loading = v.findViewById(R.id.txt_title_load);
        ln_layout_number_question = v.findViewById(R.id.ln_answer);
        ln_footer = v.findViewById(R.id.footer);
        wb_q = v.findViewById(R.id.wb_question);
        wb_q.getSettings().setJavaScriptEnabled(true);
        fl_next = v.findViewById(R.id.arr_next);
        fl_back = v.findViewById(R.id.arr_back);
        tvq_status_counter = v.findViewById(R.id.tv_status_counter);
        prg_load_date = v.findViewById(R.id.prg_load_test_data);
        // The counter, arrows, footer and WebView stay hidden until load_question has a question
        // set to show.
        tvq_status_counter.setVisibility(View.GONE);
        fl_back.setVisibility(View.GONE);
        fl_next.setVisibility(View.GONE);
        ln_footer.setVisibility(View.INVISIBLE);
        wb_q.setVisibility(View.GONE);
        final HorizontalScrollView hor_scroll = v.findViewById(R.id.hz_scroll);
        // Posting defers the scroll until after layout, when fullScroll has a measured content
        // width to move across.
        hor_scroll.post(new Runnable() {
            @Override
            public void run() {
                hor_scroll.fullScroll(View.FOCUS_RIGHT);
            }
        });
        fl_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // load_q hides this button on the last index, so the increment only runs while a
                // next question exists.
                q_id++;
                load_q(q_id);
            }
        });
        fl_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the next button; load_q hides back on index 0.
                q_id--;
                load_q(q_id);
            }
        });
        tv_load_test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_load_test_id();
            }
        });
        tv_title_loading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_analize();
            }
        });
        // With no connection no request is sent and the retry dialog is shown instead.
        if (isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_report_test_question_load_test, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        jsonObject = new JSONObject(response);
                        jsonArray1 = jsonObject.getJSONArray("response_load_test_id");
                        int count = jsonArray1.length();
                        // The server signals "no tests" with a first element whose test_id is
                        // "false". An empty array makes getJSONObject(0) throw, which lands in the
                        // catch below.
                        JSONObject json_arr = jsonArray1.getJSONObject(0);
                        String msg = json_arr.getString("test_id");
                        if (msg.equals("false")) {
                            Toast.makeText(getActivity(), "آزمونی تا کنون برگزار نشده است", Toast.LENGTH_LONG).show();
                        } else {
                            // Names and ids are stored at the same index i, so a name's position
                            // matches its id's position.
                            arr_test_id = new String[count];
                            arr_test_name = new String[count];
                            for (int i = 0; i < count; i++) {
                                JSONObject j = jsonArray1.getJSONObject(i);
                                arr_test_id[i] = j.getString("test_id");
                                arr_test_name[i] = j.getString("test_name");
                                items.add(arr_test_name[i]);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                    }
                    // This runs after the try block, so the progress dialog closes even if parsing
                    // failed. The error listener closes it too.
                    dialog_load.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dialog_load.dismiss();
                    Toast.makeText(getActivity(), "اتصال به سرور با مشکل مواجه شد.", Toast.LENGTH_LONG).show();
                }
            }) {
                // Volley calls getParams when building the POST body and form-encodes the returned
                // map.
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("username", username);
                    params.put("password", password);
                    return params;
                }
            };
            // The request is queued before dialog_load is created. Volley delivers replies on the
            // main thread, which is busy in this method, so no listener can call
            // dialog_load.dismiss before the assignment below.
            requestQueue.add(request);
            dialog_load = new ProgressDialog(getActivity());
            dialog_load.setMessage("در حال بارگذاری");
            dialog_load.setCancelable(false);
            // Choosing this button starts MainActivity rather than just closing the dialog.
            dialog_load.setButton(ProgressDialog.BUTTON_NEGATIVE, "بازگشت", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent(getActivity(), MainActivity.class);
                    startActivity(i);
                }
            });
            dialog_load.show();
        } else {
            dialog_connection();
        }
        return v;
    }

    /**
     * A fresh dialog and adapter are built on every call, so the list always reflects the current
     * arr_test_name.
     */
    public void dialog_load_test_id() {
        dialog_test_id = new Dialog(getActivity());
        dialog_test_id.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_test_id.setContentView(R.layout.dialog_list_test_id_main);
        ListView lv = dialog_test_id.findViewById(R.id.list);
        EditText editText = dialog_test_id.findViewById(R.id.txt_search);
        // arr_test_name is filled only by the first response. Until that arrives, or when no test
        // exists, the adapter receives an empty array.
        adapter = new ArrayAdapter<>(getActivity(), R.layout.dialog_list_test_id, R.id.tv_item, arr_test_name);
        lv.setAdapter(adapter);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering changes what the adapter holds, so in the click handler below,
                // getItem(position) returns from the filtered list, not from arr_test_name.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The shown text is expected to be shaped as "label - id"; for "Math - 42", split
                // gives ["Math", "42"] and test_id becomes "42".
                String item = adapter.getItem(position);
                tv_load_test.setText(item);
                String[] ArrayID = item.split(" - ");
                test_id = ArrayID[1].trim();
                dialog_test_id.dismiss();
                // The dialog is dismissed first, then the question request opens its own progress
                // dialog.
                load_question();
            }
        });
        ImageView id_imgbtnclose = dialog_test_id.findViewById(R.id.img_di_close);
        id_imgbtnclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_test_id.dismiss();
            }
        });
        dialog_test_id.setCancelable(true);
        dialog_test_id.show();
    }

    /**
     * This dialog cannot be dismissed, so the only way out is the retry button.
     */
    private void dialog_connection() {
        di = new Dialog(getActivity());
        di.requestWindowFeature(Window.FEATURE_NO_TITLE);
        di.setContentView(R.layout.dialog_connection);
        Button btn = di.findViewById(R.id.dialogwifi_btnretry);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry finishes the host activity and starts it again with the same intent.
                Intent intent = getActivity().getIntent();
                getActivity().finish();
                startActivity(intent);
            }
        });
        di.setCancelable(false);
        di.show();
    }

    /**
     * Posts the credentials plus test_id as exam_id. A reply with questions replaces the whole
     * question set and resets the view to the first question.
     */
    public void load_question() {
        if (isNetworkAvailable()) {
            request = new StringRequest(Request.Method.POST, apiUrl.url_report_test_question_load_question, new Response.Listener<String>() {
                @SuppressLint("RestrictedApi")
                @Override
                public void onResponse(String response) {
                    try {
                        jsonObject = new JSONObject(response);
                        jsonArray1 = jsonObject.getJSONArray("response_test_question");
                        int count = jsonArray1.length();
                        JSONObject json_arr = jsonArray1.getJSONObject(0);
                        // A first element with q_id "false" means no questions; the server's own
                        // message is shown and the previous set stays in place.
                        String msg = json_arr.getString("q_id");
                        if (msg.equals("false")) {
                            String message = json_arr.getString("message");
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        } else {
                            // The count is set with the arrays, so a "no questions" reply keeps
                            // both as they were.
                            count_all_question = count;
                            id_q = new String[count];
                            text_q = new String[count];
                            type_q = new String[count];
                            // Tiles from a previously loaded test are cleared before new ones are
                            // added.
                            ln_layout_number_question.removeAllViews();
                            for (int i = 0; i < count; i++) {
                                JSONObject j = jsonArray1.getJSONObject(i);
                                id_q[i] = j.getString("q_id");
                                text_q[i] = j.getString("question");
                                type_q[i] = j.getString("type_q");
                                TextView textView = new TextView(getActivity());
                                // The view id is the zero-based index, so the shared listener gets
                                // the question position from getId; the tile labelled "3" has id
                                // 2.
                                textView.setId(i);
                                textView.setText((i + 1) + "");
                                textView.setTextSize(18);
                                textView.setWidth(100);
                                textView.setHeight(100);
                                textView.setGravity(Gravity.CENTER);
                                textView.setPadding(10, 10, 10, 10);
                                textView.setBackgroundColor(Color.parseColor("#444444"));
                                textView.setTextColor(Color.parseColor("#FFFFFF"));
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                params.gravity = Gravity.LEFT;
                                params.setMargins(10, 10, 10, 10);
                                textView.setLayoutParams(params);
                                // All tiles share one listener, which tells them apart by view id.
                                textView.setOnClickListener(listener);
                                ln_layout_number_question.addView(textView);
                            }
                            final String mimeType = "text/html";
                            final String encoding = "UTF-8";
                            String text = "<html><head>"
                                    + "<style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}body,p,span {font-family: MyFont;font-size: medium;text-align:right;}img {max-width: 100% !important;height: auto;}</style>"
                                    + "</head>"
                                    + "<body>"
                                    + text_q[0]
                                    + "</body></html>";
                            wb_q.loadDataWithBaseURL("", text, mimeType, encoding, "");
                            // Resetting q_id to 0 keeps the arrows and the analysis reply check on
                            // the new set rather than a position in the old one.
                            q_id = 0;
                            load_q(0);
                            // The counter is 1-based, so index 0 shows "1".
                            tvq_status_counter.setText("1");
                            tvq_status_counter.setVisibility(View.VISIBLE);
                            ln_footer.setVisibility(View.VISIBLE);
                            wb_q.setVisibility(View.VISIBLE);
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
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("username", username);
                    params.put("password", password);
                    params.put("exam_id", test_id + "");
                    return params;
                }
            };
            requestQueue.add(request);
            // As in onCreateView, the dialog is assigned after queueing but before any reply can
            // be delivered on the main thread.
            dialog_load = new ProgressDialog(getActivity());
            dialog_load.setMessage("در حال بارگذاری");
            dialog_load.setCancelable(false);
            // Cancel only closes the dialog; the request stays queued and its listener still runs
            // when a reply arrives.
            dialog_load.setButton(ProgressDialog.BUTTON_NEGATIVE, "لغو", new DialogInterface.OnClickListener() {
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
     * Each tile's view id is its question index, so a tap jumps straight to that question and
     * requests its analysis.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            q_id = v.getId();
            load_q(q_id);
        }
    };

    /**
     * Renders question id in the WebView, sets the arrows, asks for that question's analysis and
     * updates the counter. id must lie between 0 and count_all_question - 1.
     */
    @SuppressLint("RestrictedApi")
    public void load_q(int id) {
        final String mimeType = "text/html";
        final String encoding = "UTF-8";
        // The question HTML is wrapped in a page that loads a font from the app assets, aligns
        // text to the right and scales images down to the view width.
        String text = "<html><head>"
                + "<style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}body,p,span {font-family: MyFont;font-size: medium;text-align:right;}img {max-width: 100% !important;height: auto;}</style>"
                + "</head>"
                + "<body>"
                + text_q[id]
                + "</body></html>";
        wb_q.loadDataWithBaseURL("", text, mimeType, encoding, "");
        // INVISIBLE rather than GONE keeps the button's space, so the other arrow does not move.
        // With 5 questions, index 0 hides back and index 4 hides next; with 1 question both are
        // hidden.
        if (id == 0) {
            fl_back.setVisibility(View.INVISIBLE);
        } else {
            fl_back.setVisibility(View.VISIBLE);
        }
        if (id == (count_all_question - 1)) {
            fl_next.setVisibility(View.INVISIBLE);
        } else {
            fl_next.setVisibility(View.VISIBLE);
        }
        // Each page change sends a new analysis request. Only the reply for the question shown
        // fills html_result and the title.
        load_analize(id_q[id], type_q[id]);
        tvq_status_counter.setText((id + 1) + "");
    }

    /**
     * qu_id and type_qus are final so the listener can compare qu_id against the question now
     * shown and getParams can post both.
     */
    public void load_analize(final String qu_id, final String type_qus) {
        if (isNetworkAvailable()) {
            // The footer holds the analysis title, so it is made visible whenever an analysis is
            // requested.
            ln_footer.setVisibility(View.VISIBLE);
            request = new StringRequest(Request.Method.POST, apiUrl.url_report_test_question_analize_question, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // A reply for a question that is no longer shown is dropped.
                    if (!qu_id.equals(id_q[q_id])) return;
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String success = jsonObject.getString("success");
                        // On success the title goes to the footer and the message becomes the HTML
                        // for dialog_analize. Otherwise html_result is reset to "0" and the
                        // server's message shows as the title.
                        if (success.equals("true")) {
                            String title = jsonObject.getString("title");
                            String message = jsonObject.getString("message");
                            tv_title_loading.setText(title);
                            html_result = message;
                        } else {
                            html_result = "0";
                            String message = jsonObject.getString("message");
                            tv_title_loading.setText(message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The spinner hides after any reply, whether or not it parsed, and on a
                    // network error.
                    prg_load_date.setVisibility(View.GONE);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    tv_title_loading.setText("اتصال به سرور با مشکل مواجه شد.");
                    prg_load_date.setVisibility(View.GONE);
                }
            }) {
                // Besides the credentials, the server gets the test id, the question id and its
                // type, all as strings.
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("username", username);
                    params.put("password", password);
                    params.put("tid", test_id);
                    params.put("qid", qu_id);
                    params.put("type_q", type_qus);
                    return params;
                }
            };
            requestQueue.add(request);
            // The waiting text and spinner are set after queueing; a reply, delivered later on the
            // main thread, replaces the text and hides the spinner.
            tv_title_loading.setText("لطفا صبر کنید ...");
            prg_load_date.setVisibility(View.VISIBLE);
        } else {
            dialog_connection();
        }
    }

    /**
     * Shows html_result as it is when the title is tapped; if no analysis has arrived, or the last
     * one failed, the page body is the text "0".
     */
    public void dialog_analize() {
        dialog_analize_question = new Dialog(getActivity());
        dialog_analize_question.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_analize_question.setContentView(R.layout.dialog_analze_question);
        final String mimeType = "text/html";
        final String encoding = "UTF-8";
        WebView wb = dialog_analize_question.findViewById(R.id.wb_analize);
        // The same page wrapper as load_q is used, so the analysis gets the same font, alignment
        // and image scaling as the question.
        wb.getSettings().setJavaScriptEnabled(true);
        String text = "<html><head>"
                + "<style type=\"text/css\">@font-face {font-family: MyFont;src: url(\"file:///android_asset/fonts/IRANSansWeb.ttf\")}body,p,span {font-family: MyFont;font-size: medium;text-align:right;}img {max-width: 100% !important;height: auto;}</style>"
                + "</head>"
                + "<body>"
                + html_result
                + "</body></html>";
        wb.loadDataWithBaseURL("", text, mimeType, encoding, "");

        ImageView id_imgbtnclose = dialog_analize_question.findViewById(R.id.img_di_close);
        id_imgbtnclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_analize_question.dismiss();
            }
        });
        dialog_analize_question.setCancelable(true);
        dialog_analize_question.show();
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network, and the check is true
     * only when a network exists and is connected.
     */
    private boolean isNetworkAvailable() {
        connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
