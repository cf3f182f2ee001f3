/*
 * Small call-confirmation screen opened from a widget's call button, showing the number passed in
 * the launching intent's extra. Call places the call directly when CALL_PHONE is granted. On API
 * 23 and up it otherwise asks for the permission, and onRequestPermissionsResult then calls or
 * opens the dialer. Older versions go straight to the dialer. Cancel, or leaving the screen,
 * finishes the activity.
 */
package dh.widget.clock;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class WorldClockCallDialogAct extends AppCompatActivity {
    /**
     * Kept in a field so the permission callback can build the same tel: URI; it is null when the
     * extra is absent.
     */
    private String msCallNumber = "";

    /**
     * Request code that lets onRequestPermissionsResult recognise this screen's CALL_PHONE
     * request.
     */
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //タイトルバーを消去
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title window feature takes effect only if requested before setContentView.
        setContentView(R.layout.activity_world_clock_call_dialog);

        Intent i = getIntent();
        msCallNumber = i.getStringExtra(WorldClockAppWidgetProvider.CALL_ACTION_NUMBER_TAG);

        TextView textView = findViewById(R.id.act_callDialogCallNumberTextView);
        if (msCallNumber != null){
            textView.setText(msCallNumber);
        }
        else{
            textView.setText("");
        }

        Button callButton = findViewById(R.id.act_callDialogCallButton);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With the permission granted, ACTION_CALL places the call without showing the
                // dialer.
                if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED){
                    //すでに許可されている
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + msCallNumber));
                    startActivity(intent);
                }else {
                    //requestPermissions()はAPI 23以上で使用可能なのでそれ以下だと落ちる
                    if(android.os.Build.VERSION.SDK_INT >= 23){
                        // The user's answer arrives asynchronously in onRequestPermissionsResult.
                        requestPermissions(new String[] { Manifest.permission.CALL_PHONE }, MY_PERMISSIONS_REQUEST_CALL_PHONE);
                    }
                    else{
                        // ACTION_DIAL opens the dialer with the number filled in and needs no
                        // permission.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + msCallNumber));
                        startActivity(intent);
                    }
                }
            }
        });

        Button cancelButton = findViewById(R.id.act_callDialogCancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Activity を破棄(ボタンがタップされたら、アクティビティを終了)
                finish();
            }
        });

    }

    /**
     * onStop
     * ここで Activity を破棄(ユーザが別画面に移動したら、アクティビティを終了)
     */
    @Override
    protected void onStop() {
        // Finishing here means a screen left in the background does not reappear later.
        super.onStop();
        // Activity を破棄
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode){
            case MY_PERMISSIONS_REQUEST_CALL_PHONE:{
                // An empty result array means the request was interrupted, which is treated like a
                // denial and falls back to the dialer.
                if(grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED){
                    //拒否された時の処理を記述
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + msCallNumber));
                    startActivity(intent);
                }
                else{
                    //許可された時は発信する
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + msCallNumber));
                    startActivity(intent);
                }
                break;
            }
        }
    }
}
