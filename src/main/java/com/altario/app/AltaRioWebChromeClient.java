/*
 * Answers web page requests for microphone and camera capture in the Capacitor WebView, leaving
 * any other request to the base client. When the app already holds RECORD_AUDIO and CAMERA as
 * needed it grants at once; otherwise it stores the request, launches the system permission
 * dialog, and grants or denies when the result reaches handleMediaPermissionResult.
 */
package com.altario.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AltaRioWebChromeClient extends BridgeWebChromeClient {
  private final Bridge bridge;
  private final ActivityResultLauncher<String[]> mediaPermissionLauncher;
  /**
   * Set only while the dialog is open and cleared when its result arrives; while non-null, new
   * media requests that need a dialog are denied.
   */
  private PermissionRequest pendingMediaRequest;
  /**
   * The WebView resources to grant if every asked permission is allowed.
   */
  private String[] pendingMediaResources;

  public AltaRioWebChromeClient(Bridge bridge) {
    super(bridge);
    this.bridge = bridge;
    this.mediaPermissionLauncher = bridge.registerForActivityResult(
      new ActivityResultContracts.RequestMultiplePermissions(),
      this::handleMediaPermissionResult
    );
  }

  @Override
  public void onPermissionRequest(PermissionRequest request) {
    List<String> resources = Arrays.asList(request.getResources());
    boolean hasAudio = resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    boolean hasVideo = resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE);

    if (!hasAudio && !hasVideo) {
      super.onPermissionRequest(request);
      return;
    }

    List<String> grantedResources = new ArrayList<>();
    List<String> missingPermissions = new ArrayList<>();

    if (hasAudio) {
      // The resource is listed for granting whether or not the permission is already held; only
      // missing Android permissions go to the dialog.
      grantedResources.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
      if (ContextCompat.checkSelfPermission(bridge.getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        missingPermissions.add(Manifest.permission.RECORD_AUDIO);
      }
    }

    if (hasVideo) {
      grantedResources.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
      if (ContextCompat.checkSelfPermission(bridge.getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        missingPermissions.add(Manifest.permission.CAMERA);
      }
    }

    if (missingPermissions.isEmpty()) {
      request.grant(grantedResources.toArray(new String[0]));
      return;
    }

    // Only one request is held at a time. A later request made while the launcher is open is denied,
    // so that the open dialog's result answers the request that opened it.
    if (pendingMediaRequest != null) {
      request.deny();
      return;
    }
    pendingMediaRequest = request;
    pendingMediaResources = grantedResources.toArray(new String[0]);
    mediaPermissionLauncher.launch(missingPermissions.toArray(new String[0]));
  }

  private void handleMediaPermissionResult(Map<String, Boolean> permissionResults) {
    PermissionRequest request = pendingMediaRequest;
    String[] resources = pendingMediaResources;
    // Cleared before answering, so the next request can open a dialog even when this result is
    // ignored.
    pendingMediaRequest = null;
    pendingMediaResources = null;
    if (request == null || resources == null) return;

    // A single refused permission denies the whole request. There is no partial grant. An empty
    // result (the dialog was cancelled, or another one was open) allows nothing.
    if (permissionResults.isEmpty()) {
      request.deny();
      return;
    }
    for (Boolean granted : permissionResults.values()) {
      if (!Boolean.TRUE.equals(granted)) {
        request.deny();
        return;
      }
    }

    request.grant(resources);
  }
}
