/*
 * Keeps per-URI download records in a HashMap guarded by the map's own monitor, and serializes
 * them with DataOutputStream and DataInputStream for the saver and loader services. Setters create
 * a record on first use through entry, so writing to an unknown key never fails. Getters return
 * defaults for absent keys.
 */
package com.obrovio.cliff2020;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The in-memory audio cache: one CacheItem per URI key. The services that save and load it run on
 * worker threads, so every access is synchronized.
 */
public class AudioCacheMap
{
    /**
     * Told about a file the map deleted itself
     */
    public interface DeleteCallback
    {
        void onDeleted(String key, String path, boolean success);
    }

    /**
     * Placeholder instance, replaced by AudioCacheService.onCreate
     */
    public static final AudioCacheMap DEFAULT = new AudioCacheMap(null);

    /**
     * Called from setState while this map's lock is held, on the setter's thread.
     */
    public StatusCallback statusCallback;
    public DeleteCallback deleteCallback;
    /**
     * Every access goes through synchronized methods or a synchronized block on this object; entry
     * assumes the caller already holds the lock.
     */
    private final Map<String, CacheItem> items = new HashMap<>();


    public AudioCacheMap(DeleteCallback deleteCallback)
    {
        this.deleteCallback = deleteCallback;
    }


    public synchronized boolean isTracked(String key)
    {
        // True for a key with any record, even one whose path is empty.
        return(items.containsKey(key));
    }


    /**
     * Returns true if the key has a file path
     */
    public synchronized boolean isCached(String key)
    {
        // Looks only at the path: a key whose cached flag is true but whose path is empty counts
        // as not cached.
        return(getFilePath(key).length() > 0);
    }


    /**
     * Returns the file path of the key, or empty
     */
    public synchronized String getFilePath(String key)
    {
        CacheItem   item = items.get(key);
        return((item != null) ? item.filePath : "");
    }


    /**
     * Returns the directory of the cached audio files, in the app's external files
     */
    public String getDirectory()
    {
        return(new File(AndromoApplication.getAppContext().getExternalFilesDir(null), "audio")
            .getAbsolutePath());
    }


    /**
     * Returns a new path in the cache directory for a key: its last path segment, made unique by
     * the key's hash. The same key always gives the same path.
     */
    public String createFilePath(String key)
    {
        String  name = key.substring(key.lastIndexOf('/') + 1);
        int     query = name.indexOf('?');
        if (query >= 0)
            name = name.substring(0, query);
        name = Integer.toHexString(key.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return(new File(getDirectory(), name).getAbsolutePath());
    }


    public synchronized void setFilePath(String key, String path)
    {
        entry(key).filePath = path;
    }


    public synchronized CacheItem.CacheState getState(String key)
    {
        CacheItem   item = items.get(key);
        return((item != null) ? item.state : CacheItem.CacheState.NONE);
    }


    /**
     * Sets the state of a key, creating its record if needed, and tells the status callback
     */
    public synchronized void setState(String key, CacheItem.CacheState state)
    {
        entry(key).state = state;
        if (statusCallback != null)
            statusCallback.onStatusChanged(key, state);
    }


    public synchronized void setFlag(String key, boolean cached)
    {
        entry(key).cached = cached;
    }


    /**
     * Returns a copy of the record of a key, or an empty record
     */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem   item = items.get(key);
        return((item != null) ? item.copy() : CacheItem.empty());
    }


    public synchronized void setPosition(String key, int value)
    {
        entry(key).position = value;
    }


    /**
     * Adds the records of another map, which replace records of the same keys
     */
    public void merge(AudioCacheMap other)
    {
        Map<String, CacheItem>  copies = new HashMap<>();
        // Records are taken under other's lock and stored under this lock in a separate step. The
        // two locks are never held at once, so two maps merging into each other cannot deadlock.
        synchronized (other)
        {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                copies.put(entry.getKey(), entry.getValue().copy());
        }
        synchronized (this)
        {
            items.putAll(copies);
        }
    }


    /**
     * Writes every record: the count, then per record its key, flag, path, state and position
     */
    public synchronized void write(DataOutputStream out) throws IOException
    {
        // The count goes first so read knows how many records follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem   item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.cached);
            out.writeUTF(item.filePath);
            // The state is stored by enum name, so renaming a CacheState constant makes valueOf
            // throw when an older file is read.
            out.writeUTF(item.state.name());
            out.writeInt(item.position);
        }
    }


    /**
     * Reads records written by write
     */
    public synchronized void read(DataInputStream in) throws IOException
    {
        for (int count = in.readInt(); count > 0; count--)
        {
            // Records land on top of existing ones: a key already present is overwritten field by
            // field, and other keys are kept.
            CacheItem   item = entry(in.readUTF());
            item.cached = in.readBoolean();
            item.filePath = in.readUTF();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.position = in.readInt();
        }
    }


    /**
     * The caller must hold this map's lock. For an unknown key it creates and stores a new
     * CacheItem.
     */
    private CacheItem entry(String key)
    {
        CacheItem   item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return(item);
    }
}
