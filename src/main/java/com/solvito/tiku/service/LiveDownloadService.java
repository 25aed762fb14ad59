/*
 * Runs recorded-lecture (VOD) downloads in the background through a single VodDownLoader and keeps
 * a database record of each download's status in step with it. On create it resumes every queued
 * item whose status is START, BEGIN, WAIT or DENY, then listens for in-app broadcasts to add,
 * delete, start or stop downloads or to request a refresh. The downloader's callbacks write the
 * new status, and on finish the local file path, through DatabaseUtil. Most callbacks and commands
 * end in notifyData, which broadcasts a snapshot of the whole download list with a rising index.
 * The receiver is unregistered and the downloader released in onDestroy.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LiveDownloadService extends Service implements VodDownLoader.OnDownloadListener {

    // 日志TAG
    private static final String TAG = "DownloadService";

    /**
     * Id of the item last reported by onDLPrepare.
     */
    private String currentVodId;
    private DatabaseUtil baseUtil;
    private VodDownLoader mVodDownLoader;
    /**
     * Passed as the Toast duration argument in download().
     */
    private static final int DURTIME = 2000;
    private LiveReceiver receiver;
    private IntentFilter filter;
    /**
     * Static, so the sequence number keeps counting across service instances in the same process;
     * it is read before being incremented, so the first broadcast carries 0.
     */
    private static int index = 0;


    @Override
    public void onCreate() {
        super.onCreate();
        baseUtil = new DatabaseUtil(this);
        ChatResource.initChatResource(this);
        // Passing this service as the listener routes the onDL* callbacks below to it.
        mVodDownLoader = VodDownLoader.instance(this, this, null);
        // With auto-next on, the downloader moves on to the next queued item after one finishes.
        mVodDownLoader.setAutoDownloadNext(true);
        List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
        for (int i = 0; i < downloadList.size(); i++) {
            // Items left active, waiting or denied by an earlier run are restarted; items with any
            // other status are left alone.
            if (downloadList.get(i).getnStatus() == VodDownLoadStatus.START.getStatus() || downloadList.get(i).getnStatus() == VodDownLoadStatus.BEGIN.getStatus()
                    || downloadList.get(i).getnStatus() == VodDownLoadStatus.WAIT.getStatus()
                    || downloadList.get(i).getnStatus() == VodDownLoadStatus.DENY.getStatus()) {
                mVodDownLoader.download(downloadList.get(i).getDownLoadId());
            }
        }
        receiver = new  LiveReceiver();
        filter = new IntentFilter();
        filter.addAction("com.solvito.zikao.tiku.live.vod.add");
        filter.addAction("com.solvito.zikao.tiku.live.vod.delete");
        filter.addAction("com.solvito.zikao.tiku.live.vod.begin");
        filter.addAction("com.solvito.zikao.tiku.live.vod.stop");
        filter.addAction("com.solvito.zikao.tiku.live.vod.notifylist.service");

        // On API 33+ a runtime receiver must declare whether it is exported, and NOT_EXPORTED
        // limits it to this app's broadcasts. On older versions senders must instead hold the
        // custom permission.
        if (Build.VERSION.SDK_INT>=33) {
            registerReceiver(receiver, filter,RECEIVER_NOT_EXPORTED);
        }else{
            registerReceiver(receiver, filter, "com.solvito.custom.permission", null);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDLFinish(String downLoadId, String path) {
        // The record is looked up by the download id, so the database key and the downloader id
        // are the same vod id.
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        // Status is stored as a string, so the enum code is concatenated with "" before saving.
        vodBean.status = VodDownLoadStatus.FINISH.getStatus() + "";
        vodBean.localPath = path;
        baseUtil.UpdateVodId(vodBean, downLoadId);
        notifyData(5);
        Log.v("LiveLoad","vodBean.status -- "+vodBean.status + ", localPath= " + vodBean.localPath);
    }

    @Override
    public void onDLPosition(String downLoadId, int position) {
        // Fires on each progress step, so every step rebuilds and broadcasts the full list.
        notifyData(6);
    }

    @Override
    public void onDLPrepare(String downLoadId) {
        GenseeLog.i(TAG, "onDLPrepare downLoadId = " + downLoadId);
        currentVodId = downLoadId;
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        // Prepare writes the literal status "100" rather than a VodDownLoadStatus code.
        vodBean.status = "100";
        baseUtil.UpdateVodId(vodBean, downLoadId);
        notifyData(7);
    }

    @Override
    public void onDLStart(String downLoadId) {
        GenseeLog.i(TAG, "onDLStart downLoadId = " + downLoadId);
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        vodBean.status = VodDownLoadStatus.START.getStatus() + "";
        baseUtil.UpdateVodId(vodBean, downLoadId);
        notifyData(8);
    }

    @Override
    public void onDLStop(String downLoadId) {
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        // An empty stored status is left untouched and no broadcast is sent; any other status
        // becomes STOP.
        if (!"".equals(vodBean.status)) {
            vodBean.status = VodDownLoadStatus.STOP.getStatus() + "";
            baseUtil.UpdateVodId(vodBean, downLoadId);
            notifyData(9);
        }
    }

    @Override
    public void onDLError(String downLoadId, int errCode) {
        LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
        vodBean.status = VodDownLoadStatus.FAILED.getStatus() + "";
        baseUtil.UpdateVodId(vodBean, downLoadId);
        notifyData(10);
    }

    @Override
    public void onDestroy() {
        // Unregistering first keeps commands from arriving after the downloader below is released
        // and nulled.
        unregisterReceiver(receiver);
        mVodDownLoader.release();
        mVodDownLoader = null;
        super.onDestroy();
    }


    /**
     * Maps each action to a downloader call. Only "add" goes through download() and its result
     * toasts; every other branch broadcasts the refreshed list right away.
     */
    protected class LiveReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
            String action = intent.getAction();
            Log.v("LiveLoad","action: "+action);
            if ("com.solvito.zikao.tiku.live.vod.add".equals(action)) {
                String vodId = intent.getStringExtra("vodId");
                download(vodId);
            } else if ("com.solvito.zikao.tiku.live.vod.delete".equals(action)) {
                // The delete extra carries a list of ids, so one broadcast can remove several
                // downloads.
                ArrayList<String> deleteIds = intent.getStringArrayListExtra("vodlist");
                mVodDownLoader.delete(deleteIds);
                notifyData(1);
            } else if ("com.solvito.zikao.tiku.live.vod.begin".equals(action)) {
                String vodId = intent.getStringExtra("vodId");
                mVodDownLoader.download(vodId);
                notifyData(2);
            } else if ("com.solvito.zikao.tiku.live.vod.stop".equals(action)) {
                String vodId = intent.getStringExtra("vodId");
                mVodDownLoader.stop(vodId);
                notifyData(3);
            } else if ("com.solvito.zikao.tiku.live.vod.notifylist.service".equals(action)) {
                notifyData(4);
            }
        }
    }
    /**
     * 触发点播下载
     *
     * @param vodId
     */
    private void download(String vodId) {
        // Re-enabled on each add so queued items keep following one another.
        mVodDownLoader.setAutoDownloadNext(true);
        // Locks on the service instance, so calls through this block run one at a time.
        synchronized (this) {
            int result = mVodDownLoader.download(vodId);
            // Codes handled: 1 already queued, 3 SD card fault, 4 target missing, 5 empty
            // argument, 6 empty download address. Any other result shows nothing.
            switch (result) {
                case 1:
                    Toast.makeText(this, "录制件已在下载队列中", DURTIME).show();
                    break;
                case 3:
                    Toast.makeText(this, "SD卡异常", DURTIME).show();
                    break;
                case 4:
                    Toast.makeText(this, "目标不存在", DURTIME).show();
                    break;
                case 5:
                    Toast.makeText(this, "传入参数为空", DURTIME).show();
                    break;
                case 6:
                    Toast.makeText(this, "下载地址为空", DURTIME).show();
                default:
                    break;
            }
        }

    }
    /**
     * callerTag only tags the caller (1 to 10). Only 5 adds extra logging; the broadcast content
     * is the same for every value.
     */
    private void notifyData(int callerTag) {
        // Each downloader entity is copied into a VodDownEntity with its status, subject, percent,
        // id and length, and the list is sent as a Serializable extra.
        List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
        List<VodDownEntity> vodEntities = new ArrayList<VodDownEntity>();
        if (callerTag == 5) {
            Log.v("LiveLoad","downloadList : "+downloadList.size());
            for (int i = 0; i < downloadList.size(); i++) {
                Log.e("LiveLoadDownload","downloadList : "+downloadList.get(i).getNickName());
            }
        }
        for (int i = 0; i < downloadList.size(); i++) {
            VodDownEntity entity = new VodDownEntity();
            Log.e("LiveLoadDownload","downloadList : "+downloadList.get(i).getNickName());
            entity.getnStatus = downloadList.get(i).getnStatus();
            entity.getVodSubject = downloadList.get(i).getVodSubject();
            entity.getnPercent = downloadList.get(i).getnPercent();
            entity.getDownloadId = downloadList.get(i).getDownLoadId();
            entity.getnLength = downloadList.get(i).getnLength();
            vodEntities.add(entity);

        }
        // Receivers can use "index" to order snapshots; "flag" is always 0 here.
        Intent intent = new Intent("com.solvito.zikao.tiku.live.vod.notifyWTKlist");
        intent.putExtra("vodentity", (Serializable) vodEntities);
        intent.putExtra("flag", 0);
        intent.putExtra("index", index++);
        sendBroadcast(intent);
    }
}
