/*
 * Shows a QR code in one of two modes chosen by the "watch_userid" extra. With no id, the current
 * user's code is drawn locally from qrContent. With an id, a pair operation is sent over the
 * socket, and the code text from the matching "italk.rsp_device_qrcode" reply is drawn. In that
 * mode a save button writes the last drawn bitmap as a JPEG under the "italk" folder of external
 * storage and adds it to the system gallery. The activity is a socket listener from onCreate until
 * onDestroy.
 */
package com.evletix.italk.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketListener;
import com.evletix.italk.socket.SocketManager;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.view.TitleBar;
import com.elnolin.italk.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public class MyQRCodeActivity extends BaseActivity implements SocketListener
{
  public static final String SAVE_PATH = Environment.getExternalStorageDirectory() + File.separator + "italk" + File.separator
                                           + "my_qrcode.png";

  private ImageView          qrCodeView;
  private TextView           tipView;
  Context                    context;
  /**
   * Zero means the screen shows the current user's own code; any other value is the device whose
   * code is requested.
   */
  int                        watchUserId = 0;

  Bitmap                     qrBitmap    = null;

  /**
   * Built when the activity is constructed, so it uses the userId held by UserSession at that
   * moment.
   */
  private String             qrContent   = "http://qrcode.example/?u=italk##" + UserSession.getInstance().userId;
  
  /** 生成二维码图片 */
  private static Bitmap createQrBitmap(String content)
  {
    // Fixed 400x400 output, so the bitmap holds 160,000 pixels.
    int QR_WIDTH = 400;
    int QR_HEIGHT = 400;    
    try
    {
      Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
      hints.put(EncodeHintType.CHARACTER_SET, "utf-8"); // 设置字符集编码类型
      BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, QR_WIDTH, QR_HEIGHT, hints);
      int[] pixels = new int[QR_WIDTH * QR_HEIGHT];
      // 下面这里按照二维码的算法，逐个生成二维码的图片，
      // 两个for循环是图片横列扫描的结果
      for (int y = 0; y < QR_HEIGHT; y++)
      {
        for (int x = 0; x < QR_WIDTH; x++)
        {
          // Each set module becomes opaque black and each clear one opaque white, stored row by
          // row; for example x=3, y=2 goes to index 2*400+3 = 803.
          if (bitMatrix.get(x, y))
          {
            pixels[y * QR_WIDTH + x] = 0xff000000;
          }
          else
          {
            pixels[y * QR_WIDTH + x] = 0xffffffff;
          }
        }
      }
      // 生成二维码图片的格式，使用ARGB_8888
      Bitmap bitmap = Bitmap.createBitmap(QR_WIDTH, QR_HEIGHT, Bitmap.Config.ARGB_8888);
      bitmap.setPixels(pixels, 0, QR_WIDTH, 0, 0, QR_WIDTH, QR_HEIGHT);
      return bitmap;
    }
    catch (WriterException e)
    {
      e.printStackTrace();
    }
    // Returns null only when encoding throws; callers must handle that.
    return null;
  }

  /** 显示 **/
  private void showQrCode(ImageView qrCodeView, String content){
    // The bitmap is kept in qrBitmap so the save button writes exactly what is shown; a null
    // result leaves the view unchanged but clears qrBitmap.
    qrBitmap = createQrBitmap(content);
    if (qrBitmap != null)
    {
      qrCodeView.setImageBitmap(qrBitmap);
    }
  }

  @Override
  protected int getLayoutId()
  {
    return R.layout.my_qrcode;
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    context = this;
    // A missing intent, missing extras or a missing key all leave watchUserId at 0, the own-code
    // mode.
    if (intent == null)
    {

    }
    else
    {
      Bundle bundle = getIntent().getExtras();
      if (bundle == null)
      {
        watchUserId = 0;
      }
      else
      {
        if (bundle.containsKey("watch_userid"))
        {
          watchUserId = intent.getIntExtra("watch_userid", 0);
        }
        else
        {
          watchUserId = 0;
        }
      }
    }
    // Registered before the pair request is sent, so the reply cannot arrive before the listener
    // is in place.
    SocketManager.getInstance().addListener(this);
    TitleBar titleBar = setTitleBar(R.string.my_code);
    qrCodeView = (ImageView) findViewById(R.id.iv_code);
    tipView = (TextView) findViewById(R.id.qrcode_tip);
    if (watchUserId == 0)
    {
      showQrCode(qrCodeView, qrContent);
      tipView.setText(R.string.qrcode_tip);
    }
    else
    {
      View inflate = titleBar.addRightView(R.layout.layout_btn_text);
      TextView rightBtn = (TextView) inflate.findViewById(R.id.btn_text);
      rightBtn.setText(R.string.save);
      rightBtn.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // Until the device's code has arrived and been drawn, tapping save does nothing.
          if (qrBitmap == null)
          {
            return;
          }
          File appDir = new File(Environment.getExternalStorageDirectory(), "italk");
          if (!appDir.exists())
          {
            // mkdir creates only this one level under the external storage root.
            appDir.mkdir();
          }
          String fileName = "italk##" + watchUserId + ".jpg";
          File file = new File(appDir, fileName);
          FileOutputStream fos = null;
          try
          {
            fos = new FileOutputStream(file);
            // JPEG at quality 100; the file name "italk##<id>.jpg" is reused, so saving again for
            // the same id overwrites the file.
            qrBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
          }
          catch (FileNotFoundException e)
          {
            e.printStackTrace();
            Toast.makeText(MyQRCodeActivity.this.context, "保存图片失败", Toast.LENGTH_SHORT).show();
            // When opening or writing the file fails, a toast is shown and the gallery insert and
            // broadcast are skipped; the stream is still closed in finally.
            return;
          }
          catch (IOException e)
          {
            e.printStackTrace();
            Toast.makeText(MyQRCodeActivity.this.context, "保存图片失败", Toast.LENGTH_SHORT).show();
            return;
          }
          finally
          {
            if (fos != null)
            {
              try
              {
                fos.close();
              }
              catch (IOException e)
              {
                e.printStackTrace();
              }
            }
          }

          // A failed gallery insert is only logged, and the broadcast and success toast below
          // still run.
          try
          {
            // 把文件插入到系统图库
            MediaStore.Images.Media.insertImage(MyQRCodeActivity.this.context.getContentResolver(), file.getAbsolutePath(), fileName,
                                                null);
          }
          catch (FileNotFoundException e)
          {
            e.printStackTrace();
          }
          // 保存图片后发送广播通知更新数据库
          Uri uri = Uri.parse("file://" + Environment.getExternalStorageDirectory());
          // Asks the media scanner to scan the external storage root so the saved file is picked
          // up.
          MyQRCodeActivity.this.context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
          Toast.makeText(MyQRCodeActivity.this.context, "保存图片到相册成功", Toast.LENGTH_SHORT).show();

        }
      });

      tipView.setText(R.string.qrcode_tip2);
      // The progress dialog is shown only when sendPairOp returns true; it is hidden when the
      // matching reply arrives in onReceive.
      if (SocketSender.sendPairOp(UserSession.getInstance().userId, watchUserId))
      {
        showProgressDialog();
      }
    }
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // Unregisters so the socket manager stops delivering messages to this destroyed activity.
    SocketManager.getInstance().removeListener(this);
  }

  @Override
  public void onReceive(Context context, ITalkNetBaseStruct.BaseMessage msg)
  {
    switch(msg.code)
    {
      case 0:
        // Only code 0 messages with this operation name are handled; all others are ignored.
        if (msg.opName.equals("italk.rsp_device_qrcode"))
        {
          ITalkNetBaseStruct.DeviceQrcodeInfo info = (ITalkNetBaseStruct.DeviceQrcodeInfo)msg;
          hideProgressDialog();
          // The dialog is hidden for any such reply, but the code is drawn only when deviceId
          // equals the requested id, so replies for other devices leave the view unchanged.
          if (info != null && info.deviceId == watchUserId)
          {
            showQrCode(qrCodeView, info.qrcode);
          }
        }
        break;
      default:
        break;
    }
  }
}
