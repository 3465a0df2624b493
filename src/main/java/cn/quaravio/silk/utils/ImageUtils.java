/*
 * Loads images into Fresco views at a reduced size, creates empty time-named image files in the
 * app cache, and decodes image files with power-of-two downsampling to bound memory. The three
 * methods do not depend on each other or share state.
 */
package cn.quaravio.silk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import cn.quaravio.silk.base.TApplication;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.io.IOException;

/**
 * 头像与图片：Fresco 加载、拍照/裁剪用的临时文件、上传前的解码
 */
public class ImageUtils {

    /**
     * 按 width x height 缩小后显示图片（网络地址、"file://"、"res://"）
     */
    public static void loadImage(Uri uri, SimpleDraweeView view, int width, int height, Context context) {
        // ResizeOptions makes Fresco decode the image near width x height rather than at full
        // size, which keeps large photos from using full-size memory.
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setResizeOptions(new ResizeOptions(width, height))
                .build();
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setOldController(view.getController())
                .setImageRequest(request)
                .build();
        view.setController(controller);
    }

    /**
     * 应用缓存目录下新建的空图片文件（以当前时间命名）
     */
    public static File createImageFile() {
        // The external cache directory is used when present; when it is null the internal cache
        // directory is used instead.
        File dir = new File(TApplication.getInstance().getExternalCacheDir() != null
                ? TApplication.getInstance().getExternalCacheDir() : TApplication.getInstance().getCacheDir(), "images");
        dir.mkdirs();
        // The name is IMG_ plus the current milliseconds plus .jpg, inside an images folder.
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        try {
            file.createNewFile();   // the camera screens start only with a file that exists
        } catch (IOException e) {
            // A failed create is only printed; the File object is returned all the same.
            e.printStackTrace();
        }
        return file;
    }

    /**
     * 读出图片，长边超过 1024 像素时按 2 的倍数缩小
     */
    public static Bitmap decodeBitmap(Context context, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the width and height and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles sample until the long side divided by it is at most 1024. Example: 4000x3000
        // gives 4000 and 2000 above 1024, then 1000, so sample is 4 and the bitmap is about
        // 1000x750.
        while (Math.max(options.outWidth, options.outHeight) / sample > 1024) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        // For an unreadable path the bounds stay -1, the loop does not run, and this decode
        // returns null.
        return BitmapFactory.decodeFile(path, options);
    }
}
