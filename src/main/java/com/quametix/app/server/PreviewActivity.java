package com.quametix.app.server;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.TextView;

import com.quametix.app.HttpConn;
import com.quametix.app.KeyStore;
import com.quametix.app.MyApp;
import com.quametix.app.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The camera screen: gets this phone's id and P2P uid from the web service, shows the id and the
 * video password, and sends every preview frame, H.264 or MJPEG, to the viewers through Server.
 */
@SuppressWarnings("deprecation")
public class PreviewActivity extends Activity implements Camera.PreviewCallback {
    private TextView text;
    private String info = "";
    private Camera camera = null;
    private Server server = null;
    private int width;
    private int height;
    private MediaCodec encoder = null;
    // The codec-config buffer (SPS and PPS), sent in front of every key frame.
    private byte[] configData = new byte[0];

    private final Handler httpHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing())
                return;
            if (msg.arg1 != 0) {
                text.setText(R.string.no_connection);
                return;
            }
            try {
                JSONObject json = (JSONObject) msg.obj;
                String deviceID = json.getString("id");
                if (!deviceID.equals(KeyStore.GetDeviceID()))
                    KeyStore.SetDeviceID(deviceID);
                info = getString(R.string.camera_info, deviceID, KeyStore.GetVideoPassword());
                text.setText(info);
                StartCamera(json.getString("uid"));
            } catch (JSONException e) {
                text.setText(R.string.no_connection);
            }
        }
    };

    private final Handler serverHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    text.setText(R.string.login_failed);
                    break;
                case 1:
                    if (camera != null)
                        camera.autoFocus(null);
                    break;
                case 2:
                    if (camera != null) {
                        Camera.Parameters params = camera.getParameters();
                        boolean isTorchOn = Camera.Parameters.FLASH_MODE_TORCH.equals(params.getFlashMode());
                        params.setFlashMode(isTorchOn ? Camera.Parameters.FLASH_MODE_OFF
                                : Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(params);
                    }
                    break;
                case 3:
                    MyApp.SetCodec(1);
                    CloseEncoder();
                    break;
                case 8:
                    text.setText(info + getString(R.string.viewers_online, msg.arg1));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.preview);
        text = findViewById(R.id.preview_text);
        new HttpConn(httpHandler, 0, "", 1);
    }

    private void StartCamera(String uid) {
        try {
            camera = Camera.open();
            Camera.Size size = camera.getParameters().getPreviewSize();
            width = size.width;
            height = size.height;
            camera.setPreviewDisplay(((SurfaceView) findViewById(R.id.preview_surface)).getHolder());
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        server = new Server(serverHandler, uid, this);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (server == null)
            return;
        if (MyApp.GetCodec() == 0) {
            EncodeH264(data);
        } else {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            YuvImage image = new YuvImage(data, ImageFormat.NV21, width, height, null);
            if (image.compressToJpeg(new Rect(0, 0, width, height), 80, out))
                server.PutVideo(out.toByteArray(), out.size(), true, width, height);
        }
    }

    private void EncodeH264(byte[] nv21) {
        try {
            if (encoder == null) {
                MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 2);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                encoder.start();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        int inIndex = encoder.dequeueInputBuffer(10000);
        if (inIndex >= 0) {
            // NV21 keeps V before U; the encoder takes NV12, U before V.
            byte[] nv12 = nv21.clone();
            for (int i = width * height; i + 1 < nv12.length; i += 2) {
                nv12[i] = nv21[i + 1];
                nv12[i + 1] = nv21[i];
            }
            ByteBuffer input = encoder.getInputBuffer(inIndex);
            input.clear();
            input.put(nv12);
            encoder.queueInputBuffer(inIndex, 0, nv12.length, System.nanoTime() / 1000, 0);
        }

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int outIndex;
        while ((outIndex = encoder.dequeueOutputBuffer(bufferInfo, 0)) >= 0) {
            ByteBuffer output = encoder.getOutputBuffer(outIndex);
            byte[] frame = new byte[bufferInfo.size];
            output.position(bufferInfo.offset);
            output.get(frame);
            encoder.releaseOutputBuffer(outIndex, false);

            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                configData = frame;
                continue;
            }
            boolean isKeyFrame = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
            if (isKeyFrame) {
                byte[] withConfig = new byte[configData.length + frame.length];
                System.arraycopy(configData, 0, withConfig, 0, configData.length);
                System.arraycopy(frame, 0, withConfig, configData.length, frame.length);
                frame = withConfig;
            }
            server.PutVideo(frame, frame.length, isKeyFrame, width, height);
        }
    }

    private void CloseEncoder() {
        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }
    }

    @Override
    protected void onDestroy() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        CloseEncoder();
        Server.RequestDisableIpCamera();
        super.onDestroy();
    }
}
