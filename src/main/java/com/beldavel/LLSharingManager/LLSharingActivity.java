/*
 * Shows a full-screen grid of allowed apps that accept plain text and sends the chosen app the
 * message. onCreate reads the text from the "message" extra and builds one explicit ACTION_SEND
 * intent per matching activity. It hands those intents to LLSharingGridAdapter, which reads icons
 * through the static instance. Choosing a cell starts that intent with request 5201, and its
 * result sets this activity's result and finishes it. Tapping the background finishes without
 * setting a result, which leaves the default RESULT_CANCELED.
 */
package com.beldavel.LLSharingManager;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LLSharingActivity extends AppCompatActivity {
    public final String TAG = "LLSharingActivity";
    GridView _gridView;
    Intent[] _intents;
    String _textToShare;
    boolean _isAppSelected;
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at the activity being
     * destroyed, so an older instance finishing does not clear a newer one.
     */
    public static LLSharingActivity instance;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.llsharingactivity_layout);
        // Assigned before the adapter is created, because the adapter reads the PackageManager
        // through this field.
        instance = this;
        _gridView = findViewById(R.id.gridView);
        // Must be read before GetSharingIntents, since every built intent copies this text.
        _textToShare = getIntent().getStringExtra("message");

        _intents = GetSharingIntents();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        LLSharingGridAdapter adapter = new LLSharingGridAdapter(this, _intents);
        _gridView.setAdapter(adapter);

        _gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                _isAppSelected = true;
                // Grid positions match the adapter, which is backed by this same array.
                startActivityForResult(_intents[position], 5201);
            }

        });

        RelativeLayout background = findViewById(R.id.sharingBackground);
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Request 5201 is the only code this activity starts, and its result ends the activity
        // with a result for the caller.
        switch (requestCode) {
            case 5201:
                if (_isAppSelected) {
                    setResult(RESULT_OK);
                } else {
                    setResult(RESULT_CANCELED);
                }
                finish();

                break;
            default:
                break;
        }
    }

    /**
     * Queries every activity that accepts a text/plain ACTION_SEND. It keeps those whose package
     * is the default SMS app or is listed in R.array.app_names, and returns explicit intents in
     * query order. A package with several matching activities yields several cells.
     */
    public Intent[] GetSharingIntents() {
        List<String> appNames = new ArrayList<String>();
        String type = "text/plain";
        PackageManager pm = getPackageManager();
        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
        sendIntent.setType(type);
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, _textToShare);

        List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
        List<Intent> intentList = new ArrayList<Intent>();

        appNames.add(Telephony.Sms.getDefaultSmsPackage(this));
        String[] apps = getResources().getStringArray(R.array.app_names);
        appNames.addAll(Arrays.asList(apps));

        for (int i = 0; i < resInfo.size(); i++) {
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            if (!appNames.contains(packageName)) {
                continue;
            }

            Intent targetIntent = new Intent();
            // Setting the component sends the intent straight to that activity without a system
            // chooser.
            targetIntent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
            targetIntent.setType(type);
            targetIntent.setAction(android.content.Intent.ACTION_SEND);
            targetIntent.putExtra(Intent.EXTRA_TEXT, _textToShare);

            intentList.add(targetIntent);
        }

        return intentList.toArray(new Intent[intentList.size()]);
    }
}
