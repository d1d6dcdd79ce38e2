/*
 * Exposes app-update paths to the web layer through Capacitor: it reports install identity and
 * Play in-app update status, starts an immediate Play update flow, and downloads an APK over HTTPS
 * and then opens the system installer. Play work goes through one AppUpdateManager, created in
 * load() or lazily by ensureAppUpdateManager. Each status response starts from
 * installIdentityWithPlayDefaults, and playUpdateStatus overlays it. The APK path shares
 * pendingDownloadId and downloadReceiver: installApkUpdate enqueues the download and registers the
 * receiver, and the receiver matches the finished id, unregisters itself, checks the archive's
 * package name and launches the installer. handleOnResume restarts a developer-triggered update
 * that is already running, and handleOnDestroy drops the receiver.
 */
package com.altario.app;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

@CapacitorPlugin(name = "AltaRioAppUpdate")
public class AltaRioAppUpdatePlugin extends Plugin {
    /**
     * Request code handed to startUpdateFlowForResult to tag the result of the Play update
     * activity.
     */
    private static final int PLAY_UPDATE_REQUEST_CODE = 7407;
    /**
     * Set in load(). Plugin methods reach it through ensureAppUpdateManager, so it is never null
     * for them, while handleOnResume simply skips its check when it is null.
     */
    private AppUpdateManager appUpdateManager;
    /**
     * Non-null only while a completion receiver is registered. registerDownloadReceiver uses it as
     * a guard, so at most one receiver is active, and unregisterDownloadReceiver clears it.
     */
    private BroadcastReceiver downloadReceiver;
    /**
     * Download id the receiver is waiting for. -1 means nothing is pending, and
     * unregisterDownloadReceiver restores that value.
     */
    private long pendingDownloadId = -1;

    @Override
    public void load() {
        // Creating the manager here lets the first handleOnResume already check for an update in
        // progress.
        appUpdateManager = AppUpdateManagerFactory.create(getContext());
    }

    /**
     * Resolves with package name and version data only; Google Play is not queried.
     */
    @PluginMethod
    public void getInstallIdentity(PluginCall call) {
        JSObject result = new JSObject();
        addInstallIdentity(result);
        call.resolve(result);
    }

    @PluginMethod
    public void getPlayUpdateStatus(PluginCall call) {
        AppUpdateManager manager = ensureAppUpdateManager();
        manager.getAppUpdateInfo()
            .addOnSuccessListener(info -> call.resolve(playUpdateStatus(info)))
            .addOnFailureListener(error -> {
                // A failed Play lookup still resolves rather than rejects, so the web side always
                // gets the identity keys plus supported=false and a readable message.
                JSObject result = installIdentityWithPlayDefaults();
                result.put("supported", false);
                result.put("status", "unavailable");
                result.put("updateAvailable", false);
                result.put("message", cleanErrorMessage(error));
                call.resolve(result);
            });
    }

    @PluginMethod
    public void startPlayUpdate(PluginCall call) {
        AppUpdateManager manager = ensureAppUpdateManager();
        // Unlike getPlayUpdateStatus, a failed lookup here rejects the call.
        manager.getAppUpdateInfo()
            .addOnSuccessListener(info -> startImmediatePlayUpdate(call, info))
            .addOnFailureListener(error -> call.reject("Google Play update check failed: " + cleanErrorMessage(error)));
    }

    @PluginMethod
    public void installApkUpdate(PluginCall call) {
        String url = call.getString("url", "");
        // Both a missing key, which falls back to "", and a blank URL are rejected before parsing.
        if (url == null || url.trim().isEmpty()) {
            call.reject("AltaRio update URL is missing.");
            return;
        }

        Uri downloadUri = Uri.parse(url);
        // The scheme is compared without regard to case. A URL with no scheme, such as
        // "example.com/app.apk", has a null scheme and is rejected.
        if (!"https".equalsIgnoreCase(downloadUri.getScheme())) {
            call.reject("AltaRio app updates must use a secure HTTPS URL.");
            return;
        }

        // From Android O the app needs the per-app "install unknown apps" grant. Without it the
        // settings screen opens and the call resolves with "permission-required" and no download,
        // so the web side must call again once the user returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getContext().getPackageManager().canRequestPackageInstalls()) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            intent.setData(Uri.parse("package:" + getContext().getPackageName()));
            getActivity().startActivity(intent);
            JSObject result = new JSObject();
            result.put("status", "permission-required");
            call.resolve(result);
            return;
        }

        // The file goes to the app's external Downloads folder under a fixed name, and the system
        // notification stays visible after completion.
        DownloadManager.Request request = new DownloadManager.Request(downloadUri)
            .setTitle("AltaRio update")
            .setDescription("Downloading the latest AltaRio Android app.")
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(getContext(), Environment.DIRECTORY_DOWNLOADS, "altario-update.apk");

        DownloadManager downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager == null) {
            call.reject("Android download manager is not available.");
            return;
        }

        // A second call before the first download finishes replaces the awaited id, and the
        // receiver is not registered again, so only the latest download leads to the installer.
        pendingDownloadId = downloadManager.enqueue(request);
        registerDownloadReceiver(downloadManager);

        JSObject result = new JSObject();
        result.put("status", "download-started");
        call.resolve(result);
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // Null only when load() has not run; no update check is made then.
        if (appUpdateManager == null) {
            return;
        }

        appUpdateManager.getAppUpdateInfo()
            .addOnSuccessListener(info -> {
                // An immediate update started earlier and still running is shown again on each
                // resume. There is no call to answer, so null is passed and failures are ignored.
                if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    startImmediatePlayUpdate(null, info);
                }
            })
            .addOnFailureListener(error -> {});
    }

    private AppUpdateManager ensureAppUpdateManager() {
        if (appUpdateManager == null) {
            appUpdateManager = AppUpdateManagerFactory.create(getContext());
        }
        return appUpdateManager;
    }

    /**
     * call is null on the resume path, so each resolve and reject is guarded and that path gives
     * no feedback.
     */
    private void startImmediatePlayUpdate(PluginCall call, AppUpdateInfo info) {
        int availability = info.updateAvailability();
        // Same availability test as the "updateAvailable" key in playUpdateStatus.
        boolean canUpdate = availability == UpdateAvailability.UPDATE_AVAILABLE
            || availability == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS;
        AppUpdateOptions options = AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build();

        // Nothing to install: resolves the plain status, e.g. UPDATE_NOT_AVAILABLE gives status
        // "up-to-date".
        if (!canUpdate) {
            if (call != null) {
                call.resolve(playUpdateStatus(info));
            }
            return;
        }

        // Play may offer an update but refuse the IMMEDIATE type; the status is then overwritten
        // with "not-allowed".
        if (!info.isUpdateTypeAllowed(options)) {
            JSObject result = playUpdateStatus(info);
            result.put("status", "not-allowed");
            result.put("message", "Google Play did not allow an immediate update flow for this install.");
            if (call != null) {
                call.resolve(result);
            }
            return;
        }

        try {
            // Resolves as soon as the flow is or is not launched, not when the update completes;
            // the boolean selects "started" or "not-started".
            boolean started = ensureAppUpdateManager().startUpdateFlowForResult(info, getActivity(), options, PLAY_UPDATE_REQUEST_CODE);
            JSObject result = playUpdateStatus(info);
            result.put("status", started ? "started" : "not-started");
            if (call != null) {
                call.resolve(result);
            }
        } catch (Exception error) {
            if (call != null) {
                call.reject("Google Play update flow failed: " + cleanErrorMessage(error));
            }
        }
    }

    /**
     * Overlays the Play defaults with live values, keeping both the raw integer codes and their
     * labels; "distribution" stays "play-store". Staleness days are added only when Play reports
     * them.
     */
    private JSObject playUpdateStatus(AppUpdateInfo info) {
        JSObject result = installIdentityWithPlayDefaults();
        int availability = info.updateAvailability();
        int installStatus = info.installStatus();
        AppUpdateOptions options = AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build();

        result.put("supported", true);
        result.put("status", updateAvailabilityLabel(availability));
        result.put("updateAvailability", availability);
        result.put("installStatus", installStatus);
        result.put("installStatusLabel", installStatusLabel(installStatus));
        result.put("availableVersionCode", info.availableVersionCode());
        result.put("updateAvailable", availability == UpdateAvailability.UPDATE_AVAILABLE
            || availability == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS);
        result.put("immediateAllowed", info.isUpdateTypeAllowed(options));
        result.put("updatePriority", info.updatePriority());
        if (info.clientVersionStalenessDays() != null) {
            result.put("clientVersionStalenessDays", info.clientVersionStalenessDays());
        }
        return result;
    }

    /**
     * Gives failure and success responses the same keys, with false or 0 where Play data is
     * missing.
     */
    private JSObject installIdentityWithPlayDefaults() {
        JSObject result = new JSObject();
        addInstallIdentity(result);
        result.put("distribution", "play-store");
        result.put("updateAvailable", false);
        result.put("immediateAllowed", false);
        result.put("availableVersionCode", 0);
        return result;
    }

    /**
     * appId and packageName carry the same value. versionCode is a long from Android P onward and
     * an int before. If the package lookup fails, the version keys are left out and the identity
     * keys stay.
     */
    private void addInstallIdentity(JSObject result) {
        String packageName = getContext().getPackageName();
        result.put("appId", packageName);
        result.put("packageName", packageName);
        try {
            PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(packageName, 0);
            result.put("versionCode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode);
            result.put("versionName", packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    /**
     * Any availability outside the three mapped values, such as UNKNOWN, becomes "unknown".
     */
    private String updateAvailabilityLabel(int availability) {
        if (availability == UpdateAvailability.UPDATE_AVAILABLE) {
            return "update-available";
        }
        if (availability == UpdateAvailability.UPDATE_NOT_AVAILABLE) {
            return "up-to-date";
        }
        if (availability == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            return "in-progress";
        }
        return "unknown";
    }

    /**
     * Maps InstallStatus codes to labels for the web side; unmapped codes become "unknown", and
     * CANCELED is spelled "cancelled".
     */
    private String installStatusLabel(int status) {
        if (status == InstallStatus.DOWNLOADED) {
            return "downloaded";
        }
        if (status == InstallStatus.DOWNLOADING) {
            return "downloading";
        }
        if (status == InstallStatus.FAILED) {
            return "failed";
        }
        if (status == InstallStatus.INSTALLED) {
            return "installed";
        }
        if (status == InstallStatus.INSTALLING) {
            return "installing";
        }
        if (status == InstallStatus.PENDING) {
            return "pending";
        }
        if (status == InstallStatus.CANCELED) {
            return "cancelled";
        }
        return "unknown";
    }

    /**
     * A null error or an empty message gives the fixed fallback; otherwise the message is trimmed.
     * For example, "  timeout " becomes "timeout".
     */
    private String cleanErrorMessage(Exception error) {
        String message = error == null ? "" : error.getMessage();
        if (message == null || message.trim().isEmpty()) {
            return "Google Play update service is not available.";
        }
        return message.trim();
    }

    private void registerDownloadReceiver(DownloadManager downloadManager) {
        // Keeps a single receiver; a later download only updates pendingDownloadId.
        if (downloadReceiver != null) {
            return;
        }

        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The completion broadcast carries the finished download's id; a missing extra
                // reads as -1, and any id other than the awaited one is ignored.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (id != pendingDownloadId) {
                    return;
                }

                // Unregistering comes before the checks, so a failed or mismatched download ends
                // the wait without installing, and installApkUpdate must be called again.
                unregisterDownloadReceiver();
                // DownloadManager returns null here when the download did not succeed.
                Uri apkUri = downloadManager.getUriForDownloadedFile(id);
                if (apkUri == null) {
                    return;
                }
                // The installer opens only for an archive whose package name equals this app's.
                if (!isPackageForThisApp(context, downloadManager, id)) {
                    return;
                }

                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                // Lets the installer read the content URI handed over by DownloadManager.
                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Required because the receiver's context is not an activity.
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(installIntent);
            }
        };

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From Tiramisu an explicit export flag is passed, and this one keeps the receiver private
        // to the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(downloadReceiver, filter);
        }
    }

    /**
     * Reads COLUMN_LOCAL_URI for the id, turns that URI into a file path and parses the archive. A
     * missing row, column, URI, path or unreadable archive each returns false.
     */
    private boolean isPackageForThisApp(Context context, DownloadManager downloadManager, long id) {
        String localUri = null;
        // try-with-resources closes the cursor and skips close when query returns null.
        try (Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id))) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                // getColumnIndex gives -1 when the column is absent.
                if (column >= 0) {
                    localUri = cursor.getString(column);
                }
            }
        }
        if (localUri == null) {
            return false;
        }
        String path = Uri.parse(localUri).getPath();
        if (path == null) {
            return false;
        }
        // getPackageArchiveInfo returns null for a file it cannot parse as a package.
        PackageInfo archiveInfo = context.getPackageManager().getPackageArchiveInfo(path, 0);
        return archiveInfo != null && context.getPackageName().equals(archiveInfo.packageName);
    }

    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        // The receiver is registered on the activity, so it must not outlive it.
        unregisterDownloadReceiver();
    }

    private void unregisterDownloadReceiver() {
        if (downloadReceiver == null) {
            return;
        }

        // Both fields are reset even when the platform reports that the receiver was not
        // registered, so the next installApkUpdate registers afresh.
        try {
            getContext().unregisterReceiver(downloadReceiver);
        } catch (IllegalArgumentException ignored) {
            // Receiver was already unregistered.
        }
        downloadReceiver = null;
        pendingDownloadId = -1;
    }
}
