/*
 * Shows a draggable floating control panel over other apps and records the screen to an MP4
 * through MediaProjection, MediaRecorder and a VirtualDisplay. onStartCommand reads the capture
 * grant, size, density and user name from the launching intent. Tapping start runs a countdown in
 * threeSecond; startRecorder then mirrors the screen into the recorder's surface and starts a
 * once-a-second tick in setTimeTextView. The countdown and the tick share one handler and the
 * runnable field. Every stop path (button, the one-hour mark or low space) goes through stopClick
 * and stopRecord.
 */
package org.caltevan.service;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.caltevan.R;
import org.caltevan.activity.LoginActivity;
import org.caltevan.utils.AppManager;
import org.caltevan.utils.MediaScanner;
import org.caltevan.utils.ScreenUtils;

public class ScreenRecordService extends Service {

    private static final String TAG = "ScreenRecordService";

    private WindowManager mWindowManager;
    private WindowManager.LayoutParams wmParams;
    private RelativeLayout mFloatLayout;
    private CardView startLayout;
    private LinearLayout recLayout;
    private TextView timeText;
    private TextView recText;
    private TextView userName;
    private TextView recPoint;
    private TextView stopRec;
    private RelativeLayout startRec;
    /**
     * Together with data, forms the capture grant that createMediaProjection passes to
     * getMediaProjection; both are read from the start intent.
     */
    private int resultCode;

    private MediaProjection mMediaProjection = null;
    private MediaRecorder mMediaRecorder = null;
    private VirtualDisplay mVirtualDisplay = null;
    private int  mScreenDensity;
    /**计时器**/
    private long longTime = 0;
    /**
     * The service is constructed on the main thread, so this handler runs there; it drives both
     * the countdown steps and the recording tick.
     */
    private Handler handler = new Handler();
    /**
     * Holds whichever step is pending, countdown or tick, so removeCallbacks(runnable) cancels
     * exactly the latest one.
     */
    private Runnable runnable;
    /**
     * Flipped on every tick so the record dot, and during minute 59 the time text, alternate
     * colours.
     */
    private boolean isPoint;
    private String filepath;
    private GradientDrawable drawable;
    /**
     * Set once the seconds part passes 3 and cleared only by startRecorder; until then stopClick
     * ignores every request to stop.
     */
    private boolean isSave = false;
    private String name = "";
    private File sdcard_filedir;
    /**
     * Free bytes on external storage, compared with 314572800 (300 × 1024 × 1024, the 300M in the
     * dialog) before the countdown and on every tick.
     */
    private long usableSpace;
    /**
     * True from startRecorder until stopRecord; onDestroy uses it to decide whether the recorder
     * must be stopped.
     */
    private boolean isScreenRecord;
    private Intent data = null;

    /**
     * Wall-clock start; each tick derives the shown time from it instead of counting ticks, so
     * late ticks do not accumulate error.
     */
    long startTime;


    /**
     * Capture size in pixels, used for the virtual display, the encoder's video size and its bit
     * rate.
     */
    private int mWidthPixels;
    private int mHeightPixels;

    @Override
    public IBinder onBind(Intent intent) {
        // Used only as a started service; binding returns null.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The panel is built as soon as the service exists, before any start intent supplies the
        // grant or user name.
        initView();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With a null intent nothing is read and no projection is created.
        if (intent != null) {
            // initView already ran in onCreate; it runs again here only when mWindowManager is
            // null, the state onDestroy leaves behind.
            if(mWindowManager==null){
                initView();
            }
            resultCode = intent.getIntExtra("resultCode", -1);
            data = intent.getParcelableExtra("data");
            // Defaults when the extras are missing: 1280 × 820 pixels at density 1.
            mWidthPixels = intent.getIntExtra("mWidthPixels", 1280);
            mHeightPixels = intent.getIntExtra("mHeightPixels", 820);
            mScreenDensity = intent.getIntExtra("mDensityDpi", 1);
            name = intent.getStringExtra("username");
            userName.setText(name);
            // Each start command creates a projection from the grant just read, and recording
            // later mirrors from the current one.
            mMediaProjection = createMediaProjection();
        }
        return Service.START_NOT_STICKY;
    }

    public MediaProjection createMediaProjection() {
        // Reads the resultCode and data fields, so it must run after onStartCommand has stored
        // them.
        return ((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE))
                .getMediaProjection(resultCode, data);
    }

    private void initView() {
        mWindowManager = (WindowManager) getApplication().getSystemService(WINDOW_SERVICE);
        wmParams = new WindowManager.LayoutParams();
        // The window type depends on the API level: system alert from N_MR1 on, toast below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        } else {
            wmParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        }
        wmParams.format = PixelFormat.RGBA_8888;
        // The panel never takes focus, so key input keeps going to the app underneath.
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Places the panel's left edge 180 px left of the screen centre, at the top (y stays 0); a
        // 1080-px-wide screen gives x = 360.
        wmParams.x =  (ScreenUtils.getScreenWidth(getApplicationContext())/2)-180;

        LayoutInflater inflater = LayoutInflater.from(getApplication());
        mFloatLayout = (RelativeLayout) inflater.inflate(R.layout.screen_recorder, null);
        // The panel is attached before its views are looked up; onDestroy removes it again.
        mWindowManager.addView(mFloatLayout, wmParams);
        ImageView close = mFloatLayout.findViewById(R.id.screenrecord_close);
        startRec = mFloatLayout.findViewById(R.id.start_rec);
        RelativeLayout goOut = mFloatLayout.findViewById(R.id.user_go_out);
        stopRec = mFloatLayout.findViewById(R.id.stop_rec);
        startLayout = mFloatLayout.findViewById(R.id.start_layout);
        recLayout = mFloatLayout.findViewById(R.id.rec_layout);
        userName = mFloatLayout.findViewById(R.id.user_name);
        timeText = mFloatLayout.findViewById(R.id.time_text);
        recText= mFloatLayout.findViewById(R.id.rec_text);
        recPoint = mFloatLayout.findViewById(R.id.rec_point);
        // The dot's background drawable is recoloured in place on each tick rather than replaced.
        drawable = (GradientDrawable) recPoint.getBackground();
        mFloatLayout.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        startRec.setClickable(true);
        String sd_state = Environment.getExternalStorageState();
        // Without mounted external storage no listeners are attached and sdcard_filedir stays
        // null, so the panel shows but its buttons do nothing.
        if(!sd_state.equals( Environment.MEDIA_MOUNTED)){
            Toast.makeText(getBaseContext(),"sdcard不存在或未挂载",Toast.LENGTH_SHORT).show();
        }else{
            sdcard_filedir = Environment.getExternalStorageDirectory();
            // The status bar height is subtracted from the raw y while dragging, so the panel's
            // position is measured from below the status bar.
            int barHeight = ScreenUtils.getStatusBarHeight(this);
            View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
                // The touch point inside the panel at ACTION_DOWN. While moving, that offset is
                // kept, so the panel stays at the spot where it was grabbed: grabbing 40 px in
                // with the finger at rawX 500 gives x = 460.
                Float downX;
                Float downY;
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            downX = event.getX();
                            downY = event.getY();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            wmParams.x = (int) (event.getRawX() - downX);
                            wmParams.y = (int) (event.getRawY() - downY) - barHeight;
                            break;
                        default:break;
                    }
                    // The layout is re-applied on every event, down and up included, and returning
                    // false leaves the event unconsumed.
                    mWindowManager.updateViewLayout(mFloatLayout, wmParams);
                    return false;
                }
            };
            mFloatLayout.setOnTouchListener(mOnTouchListener);


            startRec.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    usableSpace = sdcard_filedir.getUsableSpace();
                    // Below the threshold, only a warning dialog appears and no countdown starts.
                    if(usableSpace < 314572800){
                       // The dialog is built from the application context, so its window type is
                       // set to system alert before showing, and show is posted to the main
                       // looper.
                       AlertDialog.Builder builder=new AlertDialog.Builder(getApplicationContext())
                               .setMessage("存储空间不足300M,请扩容后再进行录制")
                               .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int whichButton) {
                                       dialog.dismiss();
                                   }
                               });
                       final AlertDialog dialog = builder.create();
                       dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                       Handler handler = new Handler(Looper.getMainLooper());
                       handler.post(new Runnable() {
                           public void run() {
                               dialog.show();
                           }
                       });
                    }else{
                        // The button is disabled so repeated taps cannot start overlapping
                        // countdowns; stopClick or a failed start re-enables it.
                        startRec.setClickable(false);
                        // threeSecond decrements before acting, so 4 shows 3, 2 and 1 one second
                        // apart, and recording starts on the fourth call, about three seconds
                        // after the tap.
                        threeSecond(4);
                    }
                }
            });
            stopRec.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    stopClick();
                }
            });
            goOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder=new AlertDialog.Builder(getApplicationContext())
                            .setMessage("是否退出登录")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Logout deletes the stored user file and stops the recording.
                                    // It then releases the projection and pending callbacks, opens
                                    // LoginActivity in a new task (needed when starting from a
                                    // service context) and stops this service.
                                    deleteUser();
                                    stopRecord();
                                    if(mVirtualDisplay != null){
                                        mVirtualDisplay.release();
                                    }
                                    if(mMediaProjection != null){
                                        mMediaProjection.stop();
                                    }
                                    handler.removeCallbacksAndMessages(null);
                                    Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    getApplication().startActivity(intent);
                                    ScreenRecordService.this.stopSelf();
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });
                    final AlertDialog dialog = builder.create();
                    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            dialog.show();
                        }
                    });

                }
            });
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "stopSelf");
                    // Close stops the service first and then exits the whole app through
                    // AppManager.
                    ScreenRecordService.this.stopSelf();
                    AppManager.getInstance().AppExit();
                }
            });
        }
    }
    private void stopClick() {
        // Does nothing while isSave is false, whether the request comes from the button, the
        // one-hour mark or the space check.
        if (isSave) {
            // The file path is handed to the media scanner, and then the recorder is stopped and
            // released.
            refreshFile(filepath);
            stopRecord();
            recText.setText("录制");
            // Returns the panel to its start state: the button is clickable, the label reads "录制",
            // the start view is shown and the recording view is hidden.
            startRec.setClickable(true);
            startLayout.setVisibility(View.VISIBLE);
            recLayout.setVisibility(View.GONE);
        }
    }
    private void startRecorder() {
        Log.d(TAG, "startRecord");
        // The flags are set before anything can fail, so a failing start still goes through
        // stopRecord's cleanup.
        isScreenRecord = true;
        isSave = false;
        startTime = System.currentTimeMillis();
        // The tick begins before the recorder exists; if the start fails, the catch cancels it
        // through the runnable field.
        setTimeTextView();
        try {
            // The recorder is built first because the virtual display renders into its input
            // surface, which needs a prepared recorder; start comes only after the display exists.
            // If prepare failed earlier, these calls throw into the catch.
            mMediaRecorder = createMediaRecorder();
            mVirtualDisplay = createVirtualDisplay();
            mMediaRecorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed start releases what was set up and puts the panel back, so it is not shown
            // as a recording.
            stopRecord();
            handler.removeCallbacks(runnable);
            recText.setText("录制");
            startRec.setClickable(true);
            startLayout.setVisibility(View.VISIBLE);
            recLayout.setVisibility(View.GONE);
            Toast.makeText(getBaseContext(),"录制失败",Toast.LENGTH_SHORT).show();
        }
    }
    private void setTimeTextView() {
        // Splits the whole seconds since startTime into hours, minutes and seconds, padding each
        // to two digits with zero shown as "00". For 3725 s: hour 1, minute (3725 − 3600) / 60 =
        // 2, second 5, shown as "01:02:05".
        longTime = ( System.currentTimeMillis() - startTime ) / 1000;
        int hour = (int) Math.floor( longTime / 3600); // 时
        String hours = "00";
        if (hour > 0 && hour < 10) {
            hours = "0" + hour;
        } else if (hour != 0) {
            hours = String.valueOf(hour);
        }

        int minute = (int) Math.floor((longTime - hour * 3600) / 60);// 分
        String min = "00";
        if (minute > 0 && minute < 10) {
            min = "0" + minute;
        } else if (minute != 0) {
            min = String.valueOf(minute);
        }

        int second = (int) Math.floor(longTime - hour * 3600 - minute * 60);// 秒
        String seconds = "00";
        if (second > 0 && second < 10) {
            seconds = "0" + second;
        } else if (second != 0) {
            seconds = String.valueOf(second);
        }
        // Only the seconds part is tested, but isSave stays true once set, so it first turns true
        // at 00:00:04.
        if(second > 3){
            isSave = true;
        }
        isPoint = !isPoint;
        // The dot alternates between two colours on each tick; during minute 59 the time text
        // blinks as well.
        drawable.setColor(isPoint ?  Color.parseColor("#f24444"):Color.parseColor("#000000"));
        if(min.equals("59")){
            timeText.setTextColor(isPoint ?  Color.parseColor("#adadad"):Color.parseColor("#000000"));
        }
        timeText.setText(hours + ":" + min + ":" + seconds);

        // Reaching hour "01", 3600 s after the start, stops the recording. Otherwise free space is
        // checked again and the next tick is posted 1 s later, unless space has dropped below the
        // threshold.
        if (hours.equals("01")) {
            stopClick();
        } else {
            usableSpace = sdcard_filedir.getUsableSpace();
            if(usableSpace < 314572800){
                stopClick();
            }else {
                // Each tick stores a new runnable in the shared field so that stopRecord and
                // startRecorder's catch can cancel whichever is pending.
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        setTimeTextView();
                    }
                };
                handler.postDelayed(runnable, 1000);
            }

        }
    }


    private void threeSecond(final int time) {
        final int finalTime = time - 1;
        // finalTime reaches 0 on the call made with 1: that call swaps to the recording layout,
        // cancels any pending step and starts recording.
        if (finalTime == 0) {
            startLayout.setVisibility(View.GONE);
            recLayout.setVisibility(View.VISIBLE);
            handler.removeCallbacks(runnable);
            startRecorder();
        } else {
            // The countdown digit replaces the button label until stopClick or a failed start sets
            // "录制" again.
            recText.setText(String.valueOf(finalTime));
            runnable = new Runnable() {
                @Override
                public void run() {
                    threeSecond(finalTime);
                }
            };
            handler.postDelayed(runnable, 1000);
        }

    }

    private VirtualDisplay createVirtualDisplay() {
        // Mirrors the projected screen, at the stored size and density, into the recorder's input
        // surface. It requires mMediaProjection to be non-null and mMediaRecorder to be prepared.
        mVirtualDisplay = mMediaProjection.createVirtualDisplay("ScreenRecordService", mWidthPixels, mHeightPixels, mScreenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mMediaRecorder.getSurface(), null, null);
        return mVirtualDisplay;
    }
    /**  配置MediaRecorder录制视频属性  */
    private MediaRecorder createMediaRecorder() {
        // The file name includes the start time down to the second, so recordings started in
        // different seconds get different files.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String curTime = formatter.format(new Date(System.currentTimeMillis()));
        MediaRecorder mediaRecorder = new MediaRecorder();
        //配置视频保存路径
        File screenPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)  + "/Screenshots");
        // The Screenshots folder under the public Pictures directory is created when missing; the
        // result of mkdirs is not checked.
        if (!screenPath.exists()) {
            screenPath.mkdirs();
        }

        filepath=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)  + "/Screenshots/msyk_" + curTime + ".mp4";
        // MediaRecorder requires the sources, then the output format, then the file, size, rate
        // and encoders, and finally prepare; these calls follow that order.
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(filepath);
        // The bit rate is width × 2 × height bits per second: 1280 × 820 gives 2,099,200 bit/s.
        mediaRecorder.setVideoEncodingBitRate(mWidthPixels * 2 * mHeightPixels);
        mediaRecorder.setVideoSize(mWidthPixels, mHeightPixels);
        mediaRecorder.setVideoFrameRate(16);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        try {
            mediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mediaRecorder;
    }
    private void stopRecord() {
        isScreenRecord = false;
        // The recorder is nulled after release, so a second call skips this block. The clock reset
        // and the cancelling of the tick happen only here.
        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.setOnErrorListener(null);
                mMediaRecorder.setOnInfoListener(null);
                mMediaRecorder.setPreviewDisplay(null);
                // stop() throws IllegalStateException when the recorder never started, and a
                // RuntimeException when no frame was recorded yet; both are caught so reset and
                // release still run.
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
            timeText.setText("00:00:00");
            handler.removeCallbacks(runnable);
        }
        // The virtual display mirrors into the recorder's surface, so it is released with it.
        if (mVirtualDisplay != null) {
            // Nulled after release so that later calls skip it.
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
    }
    /**刷新相册 通知系统插入多媒体**/
    private void refreshFile(String filePath) {
        // Single-element arrays pair the path with the MIME type that the platform maps to the
        // "mp4" extension.
        MediaScanner ms = new MediaScanner(this);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension("mp4");
        String[] filepaths = {filePath};
        String[] mimeTypes = {mimeType};
        ms.scanFiles(filepaths, mimeTypes);
    }



    private void deleteUser() {
        try {
            // Removes loginMsyk/userRec.txt from external storage if it exists; any failure is
            // only logged.
            File file = new File(Environment.getExternalStorageDirectory().
                    getAbsolutePath()+File.separator+"loginMsyk","userRec.txt");
            if(file.exists()){
                file.delete();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Stops the recorder only when a recording was active, then ends the projection, clears
        // every pending callback and detaches the panel. mWindowManager is nulled, which
        // onStartCommand treats as a sign to rebuild the panel.
        if (isScreenRecord) {
            stopRecord();
        }
        if(mVirtualDisplay != null){
            mVirtualDisplay.release();
        }
        if(mMediaProjection != null){
            mMediaProjection.stop();
        }
        handler.removeCallbacksAndMessages(null);
        mWindowManager.removeView(mFloatLayout);
        mWindowManager = null;
    }


}
