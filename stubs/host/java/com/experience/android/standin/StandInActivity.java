// Stand-in for the app under test (another program): one screen, built in code, holding the views
// that the server's commands act on. Ids are the framework's, so that id= locators have names.
package com.experience.android.standin;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.apache.cordova.engine.SystemWebViewEngine;
import org.chromium.content.browser.JellyBeanContentView;

/**
 * The stand-in app's screen: a title, a status that the Login button changes, a user name field,
 * a check box, a list, a recycler view, a scroll view, three web views, a Chromium content view
 * and two pickers.
 */
public class StandInActivity extends Activity {

  static final int ITEMS = 30;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);

    TextView title = text("Welcome");
    title.setId(android.R.id.title);
    root.addView(title);
    final TextView status = text("Signed out");
    status.setId(android.R.id.summary);
    root.addView(status);

    Button login = new Button(this);
    login.setId(android.R.id.button1);
    login.setText("Login");
    login.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        status.setText("Logged in");
      }
    });
    root.addView(login);

    EditText user = new EditText(this);
    user.setId(android.R.id.edit);
    user.setHint("User name");
    root.addView(user);

    CheckBox remember = new CheckBox(this);
    remember.setId(android.R.id.checkbox);
    remember.setText("Remember me");
    root.addView(remember);

    String[] items = new String[ITEMS];
    for (int i = 0; i < ITEMS; i++) {
      items[i] = "Item " + i;
    }
    ListView list = new ListView(this);
    list.setId(android.R.id.list);
    list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
    root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 60));

    RecyclerView recycler = new RecyclerView(this);
    recycler.setId(android.R.id.primary);
    recycler.setLayoutManager(new LinearLayoutManager(this));
    recycler.setAdapter(new RowAdapter());
    root.addView(recycler, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));

    ScrollView scroll = new ScrollView(this);
    scroll.setId(android.R.id.tabcontent);
    LinearLayout lines = new LinearLayout(this);
    lines.setOrientation(LinearLayout.VERTICAL);
    for (int i = 0; i < ITEMS; i++) {
      lines.addView(text("Line " + i));
    }
    scroll.addView(lines);
    root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));

    ScriptWebView web = new ScriptWebView(this);
    root.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
    ScriptCordovaWebView cordova3 = new ScriptCordovaWebView(this);
    root.addView(cordova3, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
    ScriptSystemWebView cordova4 = new ScriptSystemWebView(this);
    new SystemWebViewEngine(cordova4);
    root.addView(cordova4, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
    root.addView(new JellyBeanContentView(this),
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
    web.loadUrl("about:blank");
    cordova3.loadUrl("about:blank");
    cordova4.loadUrl("about:blank");

    root.addView(new DatePicker(this));
    root.addView(new TimePicker(this));
    setContentView(root);
  }

  private TextView text(String text) {
    TextView view = new TextView(this);
    view.setText(text);
    return view;
  }

  /** The recycler view's rows: "Row 0" to "Row 29". */
  private class RowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return new RecyclerView.ViewHolder(text("")) {
      };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      ((TextView) holder.itemView).setText("Row " + position);
    }

    @Override
    public int getItemCount() {
      return ITEMS;
    }
  }
}
