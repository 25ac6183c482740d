/*
 * Static helpers that each make one newer Android platform call, such as resolve flags, fence
 * waits, back-callback registration and ImageReader.Builder setup, so callers reach those APIs
 * through a single method. None of the methods keep state. The ImageReader helpers act on the
 * builder that newImageReaderBuilder returns.
 */
package com.pelbedor.app;

import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.HardwareBuffer;
import android.hardware.SyncFence;
import android.media.ImageReader;
import android.view.SurfaceControl;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

// Static wrappers around newer platform APIs.
public abstract class ApiCompat {
  /**
   * MATCH_DEFAULT_ONLY limits resolution to activities that accept the default category, while
   * emptyResolveFlags passes 0 and applies no such filter.
   */
  public static PackageManager.ResolveInfoFlags defaultResolveFlags() {
    return PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY);
  }
  public static PackageManager.ResolveInfoFlags emptyResolveFlags() {
    return PackageManager.ResolveInfoFlags.of(0);
  }

  public static void showSurface(SurfaceControl.Builder builder) {
    builder.setHidden(false);
  }

  public static void awaitFence(SyncFence fence) {
    // Blocks the calling thread with no timeout until the fence signals.
    fence.awaitForever();
  }

  public static void registerBackCallback(
      OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
    dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
  }

  public static void noop() {}

  public static ImageReader.Builder newImageReaderBuilder(int width, int height) {
    return new ImageReader.Builder(width, height);
  }

  public static void setUsageFlags(ImageReader.Builder builder) {
    // Buffers are allocated so the GPU can sample them as textures.
    builder.setUsage(HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
  }

  public static void setPrivateFormat(ImageReader.Builder builder) {
    builder.setImageFormat(ImageFormat.PRIVATE);
  }

  public static void limitImages(ImageReader.Builder builder) {
    // At most 7 images can be acquired from the reader at once.
    builder.setMaxImages(7);
  }

  public static void disableHandwriting(View view) {
    view.setAutoHandwritingEnabled(false);
  }

}
