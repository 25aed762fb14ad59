/*
 * Stand-in for the Gensee VOD SDK's downloader (not served by any registry). It fetches the
 * recording named by a vodId from the address that the system property "gensee.vod.address" gives
 * (a URL prefix such as file:/path/to/folder/ or a server on this machine; the vodId is appended),
 * one at a time, into its download folder, and keeps its list on disk.
 */
package com.gensee.download;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VodDownLoader {
    public static final String ADDRESS_PROPERTY = "gensee.vod.address";

    public interface OnDownloadListener {
        void onDLPrepare(String downLoadId);

        void onDLStart(String downLoadId);

        void onDLPosition(String downLoadId, int position);

        void onDLFinish(String downLoadId, String path);

        void onDLError(String downLoadId, int errCode);

        void onDLStop(String downLoadId);
    }

    private final OnDownloadListener listener;
    private final File dir;
    private final File listFile;
    private final List<VodDownLoadEntity> list;
    private final LinkedList<String> queue = new LinkedList<>();
    private boolean autoDownloadNext;
    private VodDownLoadEntity current;
    private boolean released;

    private VodDownLoader(Context context, OnDownloadListener listener, File dir) {
        this.listener = listener;
        this.dir = dir;
        listFile = new File(context.getFilesDir(), "gensee_vod_list");
        List<VodDownLoadEntity> saved = new ArrayList<>();
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(listFile))) {
            saved = (List<VodDownLoadEntity>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // no list yet
        }
        list = saved;
    }

    /**
     * @param dir the download folder, or null for the app's own
     */
    public static VodDownLoader instance(Context context, OnDownloadListener listener, String dir) {
        return new VodDownLoader(context, listener, dir != null ? new File(dir) : new File(context.getFilesDir(), "vod"));
    }

    public synchronized void setAutoDownloadNext(boolean autoDownloadNext) {
        this.autoDownloadNext = autoDownloadNext;
    }

    public synchronized List<VodDownLoadEntity> getDownloadList() {
        return new ArrayList<>(list);
    }

    /**
     * @return 0 queued, 1 already queued, 3 the download folder can't be made, 4 no such recording
     * at the address, 5 empty id, 6 no address set
     */
    public synchronized int download(String downLoadId) {
        if (downLoadId == null || downLoadId.isEmpty()) {
            return 5;
        }
        String address = System.getProperty(ADDRESS_PROPERTY, "");
        if (address.isEmpty()) {
            return 6;
        }
        if (queue.contains(downLoadId) || (current != null && current.downLoadId.equals(downLoadId)
                && current.status != VodDownLoadStatus.STOP.getStatus())) {
            return 1;
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return 3;
        }
        long length;
        try {
            URLConnection connection = new URL(address + downLoadId).openConnection();
            connection.getInputStream().close();
            length = connection.getContentLengthLong();
        } catch (IOException e) {
            return 4;
        }
        VodDownLoadEntity entity = find(downLoadId);
        if (entity == null) {
            entity = new VodDownLoadEntity(downLoadId);
            list.add(entity);
        }
        entity.address = address;
        entity.length = length;
        entity.percent = 0;
        entity.status = VodDownLoadStatus.WAIT.getStatus();
        queue.add(downLoadId);
        save();
        if (current == null) {
            next();
        }
        return 0;
    }

    /** Stops a queued or running download; a finished one stays as it is. */
    public synchronized void stop(String downLoadId) {
        VodDownLoadEntity entity = find(downLoadId);
        if (queue.remove(downLoadId) || (entity != null && entity == current)) {
            entity.status = VodDownLoadStatus.STOP.getStatus();
            save();
            listener.onDLStop(downLoadId);
        }
    }

    public synchronized void delete(List<String> downLoadIds) {
        for (String id : downLoadIds) {
            VodDownLoadEntity entity = find(id);
            if (entity != null) {
                queue.remove(id);
                entity.status = VodDownLoadStatus.STOP.getStatus();
                list.remove(entity);
                new File(dir, id).delete();
                save();
                listener.onDLStop(id);
            }
        }
    }

    /**
     * Ends the current download without a callback; what was left unfinished stays in the list on
     * disk for the next instance.
     */
    public synchronized void release() {
        released = true;
        queue.clear();
    }

    private VodDownLoadEntity find(String downLoadId) {
        for (VodDownLoadEntity entity : list) {
            if (entity.downLoadId.equals(downLoadId)) {
                return entity;
            }
        }
        return null;
    }

    private void save() {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(listFile))) {
            out.writeObject(list);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void next() {
        String id = queue.poll();
        if (id == null || released) {
            return;
        }
        VodDownLoadEntity entity = find(id);
        current = entity;
        entity.status = VodDownLoadStatus.BEGIN.getStatus();
        save();
        listener.onDLPrepare(id);
        new Thread(() -> fetch(entity)).start();
    }

    /** A download goes on while its entry stays in START; stop, delete or release end it. */
    private synchronized boolean going(VodDownLoadEntity entity) {
        return !released && entity.status == VodDownLoadStatus.START.getStatus();
    }

    private void fetch(VodDownLoadEntity entity) {
        String id = entity.downLoadId;
        File file = new File(dir, id);
        synchronized (this) {
            if (entity.status == VodDownLoadStatus.BEGIN.getStatus() && !released) {
                entity.status = VodDownLoadStatus.START.getStatus();
                save();
                listener.onDLStart(id);
            }
        }
        boolean failed = false;
        if (going(entity)) {
            try (InputStream in = new URL(entity.address + id).openStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int n;
                while ((n = in.read(buffer)) > 0 && going(entity)) {
                    out.write(buffer, 0, n);
                    done += n;
                    int percent = entity.length > 0 ? (int) (done * 100 / entity.length) : 0;
                    if (percent != entity.percent) {
                        entity.percent = percent;
                        listener.onDLPosition(id, percent);
                    }
                }
            } catch (IOException e) {
                failed = true;
            }
        }
        synchronized (this) {
            if (going(entity)) {
                if (failed) {
                    entity.status = VodDownLoadStatus.FAILED.getStatus();
                    save();
                    listener.onDLError(id, 1);
                } else {
                    entity.status = VodDownLoadStatus.FINISH.getStatus();
                    entity.percent = 100;
                    save();
                    listener.onDLFinish(id, file.getAbsolutePath());
                }
            }
            current = null;
            if (autoDownloadNext) {
                next();
            }
        }
    }
}
