/*
 * Shows nine buttons that each send a camera a command that sets a numbered preset, then closes.
 * onCreate takes the address, port, credentials and model type from the launching Intent and gives
 * each button a model-specific code. A click starts a SetPosition worker thread and finishes the
 * activity at once. The worker resolves the host, sends one HTTP GET built for the model and
 * prints the short reply; on failure it posts the toast text to mHandler for the main thread. A
 * counter guarded by countLock limits how many workers send at the same time.
 */
package com.welvaza.gmlocal.video.easyn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.valvotia.ifi.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Date;

/**
 * 预置点设置界面
 */
public class SetPositionPanel extends Activity {
    private Button btnOne = null;
    private Button btnTwo = null;
    private Button btnThree = null;
    private Button btnFour = null;
    private Button btnFive = null;
    private Button btnSix = null;
    private Button btnSeven = null;
    private Button btnEight = null;
    private Button btnNine = null;

    private String ip = "";                  //ip地址
    private int port;                        //设备端口号
    private String user = "";
    private String password = "";
    private String type = "";

    private Object countLock = new Object();
    /**
     * Count of SetPosition workers in flight, raised on entry to run() and lowered when it ends.
     */
    private int count = 0;

    private View self = null;
    /**
     * Created during construction on the main thread, so workers' what-1 messages are shown as
     * toasts there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                Toast.makeText(SetPositionPanel.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_pos_panel);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // The listener returns true, so it consumes every touch sent to this separately inflated
        // view.
        self = View.inflate(this, R.layout.set_pos_panel, null);
        self.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        Intent intent = getIntent();
        // Copied into fields that the worker threads read later; a missing extra leaves a String
        // null and port 0.
        ip = intent.getStringExtra("ip");
        port = intent.getIntExtra("port", 0);
        user = intent.getStringExtra("user");
        password = intent.getStringExtra("password");
        type = intent.getStringExtra("type");

        btnOne = (Button) this.findViewById(R.id.set_one_pos);
        btnTwo = (Button) this.findViewById(R.id.set_two_pos);
        btnThree = (Button) this.findViewById(R.id.set_three_pos);
        btnFour = (Button) this.findViewById(R.id.set_four_pos);
        btnFive = (Button) this.findViewById(R.id.set_five_pos);
        btnSix = (Button) this.findViewById(R.id.set_six_pos);
        btnSeven = (Button) this.findViewById(R.id.set_seven_pos);
        btnEight = (Button) this.findViewById(R.id.set_eight_pos);
        btnNine = (Button) this.findViewById(R.id.set_nine_pos);

        // Model F uses even codes, each one below the matching call-panel code: button n sends 28
        // + 2n, so button 1 gives 30 and button 9 gives 46.
        if(type.equals("EasyN F")) {
            btnOne.setOnClickListener(new BtnOnClickListener(30));
            btnTwo.setOnClickListener(new BtnOnClickListener(32));
            btnThree.setOnClickListener(new BtnOnClickListener(34));
            btnFour.setOnClickListener(new BtnOnClickListener(36));
            btnFive.setOnClickListener(new BtnOnClickListener(38));
            btnSix.setOnClickListener(new BtnOnClickListener(40));
            btnSeven.setOnClickListener(new BtnOnClickListener(42));
            btnEight.setOnClickListener(new BtnOnClickListener(44));
            btnNine.setOnClickListener(new BtnOnClickListener(46));
        } else if(type.equals("EasyN H")) {
            btnOne.setOnClickListener(new BtnOnClickListener(0));
            btnTwo.setOnClickListener(new BtnOnClickListener(1));
            btnThree.setOnClickListener(new BtnOnClickListener(2));
            btnFour.setOnClickListener(new BtnOnClickListener(3));
            btnFive.setOnClickListener(new BtnOnClickListener(4));
            btnSix.setOnClickListener(new BtnOnClickListener(5));
            btnSeven.setOnClickListener(new BtnOnClickListener(6));
            btnEight.setOnClickListener(new BtnOnClickListener(7));
            btnNine.setEnabled(false);
            btnNine.setBackgroundResource(R.drawable.null_normal);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Closes on any touch event that reaches the activity, whatever its action or position,
        // with no bounds check. Touches consumed by the buttons never arrive here.
        this.finish();
        return super.onTouchEvent(event);
    }

    class BtnOnClickListener implements View.OnClickListener {
        private int cmdCode = 0;

        public BtnOnClickListener(int cmdCode) {
            this.cmdCode = cmdCode;
        }

        public void onClick(View v) {

            // The worker thread keeps network work off the main thread, and the panel closes
            // without waiting for its result.
            new Thread(new SetPosition(type, cmdCode)).start();
            SetPositionPanel.this.finish();

        }

    }

    /**
     * Sends one set-preset request; type and cmdCode come from the constructor, and host, port and
     * credentials from the enclosing activity.
     */
    class SetPosition implements Runnable {
        private HttpURLConnection connection = null;
        private URL url = null;
        private String type = "";
        private int cmdCode = -1;

        public SetPosition(String type, int cmdCode) {
            this.type = type;
            this.cmdCode = cmdCode;
        }

        public void run() {
            // Admits a worker only while count is 0, 1 or 2, so at most three send at once; a
            // fourth returns silently.
            synchronized (countLock) {
                if (count > 2) {
                    return;
                } else {
                    count++;
                }
            }


            try {
                // A failed name lookup throws here and ends in the failure toast.
                String hostAddr = InetAddress.getByName(ip).getHostAddress();

                if (type.equals("EasyN F")) {
                    // Same command URL as the call panel with a different code; the millisecond
                    // timestamp keeps each URL distinct.
                    url = new URL("http://" + hostAddr + ":" + port + "/decoder_control.cgi?user=" + user + "&pwd=" + password + "&command=" + cmdCode + "&" + new Date().getTime());
                    connection = (HttpURLConnection) url.openConnection();
                } else if (type.equals("EasyN H")) {
                    // Model H uses -act=set with -status=1 and the 0-based preset number, where
                    // the call panel uses -act=goto.
                    url = new URL("http://" + hostAddr + ":" + port + "/web/cgi-bin/hi3510/preset.cgi?-act=set&-status=1&-number=" + cmdCode);
                    connection = (HttpURLConnection) url.openConnection();
                }

                // Connect and read each give up after 2000 ms, and the exception goes to the catch
                // below.
                connection.setConnectTimeout(2000);
                connection.setReadTimeout(2000);
                connection.connect();
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[100];
                char[] s = new char[100];
                // Reads at most 100 bytes in one call; -1 at end of stream leaves the loop unrun
                // and s all '\0'.
                int len = in.read(buffer);
                for (int i = 0; i < len; i++) {
                    s[i] = (char) buffer[i];
                }
                // trim() strips the trailing '\0' slots that the read did not fill.
                System.out.println(">>>>>>>>>>>>>>> SetPosition:" + new String(s).trim());
            } catch (Exception e) {
                // The failure text is looked up here and posted for display on the main thread.
                Message msg = mHandler.obtainMessage(1, getResources().getString(R.string.kong_zhi_shi_bai));
                mHandler.sendMessage(msg);
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            // Runs after both success and failure, which releases the slot taken at entry.
            synchronized (countLock) {
                count--;
            }
        }

    }

}
