/*
 * Plays a bundled intro video and, when it ends, opens MainActivity only if the camera permission
 * is held, asking for it otherwise. A denied request shows a dialog that cannot be cancelled and
 * that offers the app's system settings page or exit; both choices close this activity. Playback
 * stops on pause and restarts on resume only while the permission is held.
 */
package com.rendalin.shoply;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class SplashScreen extends AppCompatActivity {

    private VideoView splashVideo;

    private Dialog camDialog;

    private Button enable_btn;
    private Button exit;

    /**
     * Echoed back to onRequestPermissionsResult so the result can be matched to this camera
     * request.
     */
    public static final int CAMERA_PERMISSION_REQ = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        getWindow().setNavigationBarColor(getResources().getColor(R.color.black));

        splashVideo = findViewById(R.id.splash_vid);

        // The android.resource scheme with the package name and raw resource id points at the
        // intro clip inside the app.
        Uri uri = Uri.parse("android.resource://com.rendalin.shoply/" + R.raw.intro);
        splashVideo.setVideoURI(uri);
        splashVideo.requestFocus();
        splashVideo.start();
        splashVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                splashVideo.pause();

                /*
                    Verifying that camera has permission
                    before running the application
                 */
                int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);

                // Only an outright denial triggers the system prompt; any other result opens the
                // main screen.
                if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.requestPermissions(SplashScreen.this, new String[]{Manifest.permission.CAMERA},
                            CAMERA_PERMISSION_REQ);

                } else {
                    Intent intent = new Intent(SplashScreen.this, MainActivity.class);
                    startActivity(intent);
                    // finish drops the splash from the back stack, so back from the main screen
                    // does not replay it.
                    finish();
                }
            }
        });
    }

    private void showCameraPermissionDialog(){

        camDialog = new Dialog(this);
        camDialog.setContentView(R.layout.alert_camera_permissions);
        enable_btn = camDialog.findViewById(R.id.enable_camera_dialog);
        exit = camDialog.findViewById(R.id.exit_app_dialog);

        camDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        enable_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.setData(Uri.fromParts("package", getPackageName(), null));
                camDialog.dismiss();
                // This activity finishes before the settings page opens, so returning from
                // settings does not land back on the splash.
                finish();
                startActivity(i);
            }
        });

        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                camDialog.dismiss();
                finish();
            }
        });

        // Back presses and outside taps cannot dismiss it, so the user must pick settings or exit.
        camDialog.setCancelable(false);
        camDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == CAMERA_PERMISSION_REQ){
            // An empty grantResults array, which Android sends when the request is interrupted,
            // counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                Intent intent = new Intent(SplashScreen.this, MainActivity.class);
                startActivity(intent);
                finish();
            }else{
                /*
                    Camera permission was denied
                 */
                showCameraPermissionDialog();
            }
        }
    }

    @Override
    protected void onPause() {
        splashVideo.stopPlayback();
        super.onPause();
    }

    @Override
    protected void onResume() {
        int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.CAMERA);

        // Restarting only with the permission held keeps the intro from replaying behind the
        // permission dialog.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            splashVideo.start();
        }

        super.onResume();
    }
}
