/*
 * Keeps crash-report data as files under a DirectoryLayout: it reads and writes whole files as
 * UTF-8 text, lists report files in comparator order, lists session ids in reverse name order and
 * stores each serialized event in its session directory. persistEvent writes the event, then lists
 * that session's matching files, sorts them and deletes from the front of the list until no more
 * than the maxEvents setting remain. The event counter is atomic and belongs to each instance, so
 * threads sharing one store get distinct event numbers.
 */
package crashlytics.persistence;

import settings.SettingsProvider;

import support.FileNameFilter;
import support.TaskExecutor;

import model.CrashlyticsEvent;

import android.util.Log;

import serialization.EventSerializer;

import sorting.FileOrderComparator;

import util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.NavigableSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

public final class SessionFileStore {

    public static final int MAX_STORED_FILES = 15;

    public static final EventSerializer eventSerializer;
    
    public static final FileOrderComparator fileOrderComparator = new FileOrderComparator(3);

    public static final FileNameFilter fileFilter;
    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    public final DirectoryLayout directoryLayout;
    public final AtomicInteger eventCounter = new AtomicInteger(0);
    public final SettingsProvider settingsProvider;
    public final TaskExecutor taskExecutor;

    static {
        eventSerializer = new EventSerializer();
        fileFilter = new FileNameFilter(2);
    }

    public SessionFileStore(final DirectoryLayout directoryLayout, final SettingsProvider settingsProvider, final TaskExecutor taskExecutor) {
        this.directoryLayout = directoryLayout;
        this.settingsProvider = settingsProvider;
        this.taskExecutor = taskExecutor;
    }

    public static void deleteFiles(final List<File> list) {
        for (final File file : list) {
            file.delete();
        }
    }

    /**
     * Reads the whole file into memory in 8 KB chunks until read returns -1, then decodes the
     * bytes as UTF-8; an empty file gives an empty string.
     */
    public static String readFile(final File file) throws IOException {
        final byte[] array = new byte[8192];
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try (final FileInputStream fileInputStream = new FileInputStream(file)) {
            int n;
            while ((n = fileInputStream.read(array)) > 0) {
                byteArrayOutputStream.write(array, 0, n);
            }
        }
        return new String(byteArrayOutputStream.toByteArray(), SessionFileStore.UTF8_CHARSET);
    }

    /**
     * FileOutputStream without append truncates the file, so the string replaces any earlier
     * content.
     */
    public static void writeFile(final File file, final String s) throws IOException {
        try (final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file), SessionFileStore.UTF8_CHARSET)) {
            outputStreamWriter.write(s);
        }
    }

    /**
     * Native session and native report files are merged and sorted together, while
     * reports-directory files are sorted on their own and appended, so they always come after the
     * native ones whatever the comparator decides.
     */
    public final ArrayList<File> listSessionFiles() {
        final ArrayList<File> list = new ArrayList<>();
        final DirectoryLayout directoryLayout = this.directoryLayout;
        list.addAll(DirectoryLayout.asList(((File) directoryLayout.nativeSessionsDirectory).listFiles()));
        list.addAll(DirectoryLayout.asList(((File) directoryLayout.nativeReportsDirectory).listFiles()));
        Collections.sort(list, SessionFileStore.fileOrderComparator);
        final List<File> asList = DirectoryLayout.asList(((File) directoryLayout.reportsDirectory).listFiles());
        Collections.sort(asList, SessionFileStore.fileOrderComparator);
        list.addAll(asList);
        return list;
    }

    public final NavigableSet<String> listSessionIdsDescending() {
        // TreeSet orders the entry names as plain strings and drops duplicates, and descendingSet
        // reverses that order, so a, c, b gives c, b, a.
        return new TreeSet<>(DirectoryLayout.asList(((File) directoryLayout.sessionsDirectory).list())).descendingSet();
    }

    public final void persistEvent(final CrashlyticsEvent crashlyticsEvent, final String s, final boolean b) {
        final DirectoryLayout directoryLayout = this.directoryLayout;
        final int maxEvents = this.settingsProvider.getSettings().sessionSettings.maxEvents;
        
        final String serialize = EventSerializer.serializer.serialize(crashlyticsEvent);
        
        // The name is built from "event", the counter padded to ten digits (7 gives 0000000007)
        // and "_" when b is true; getAndIncrement gives each call on this store a different
        // number.
        final String format = LogUtil.concat("event", String.format(Locale.US, "%010d", this.eventCounter.getAndIncrement()), b ? "_" : "");
        
        // A failed write is only logged, and the trimming below still runs.
        try {
            writeFile(directoryLayout.sessionFile(s, format), serialize);
        }
        catch (IOException ex) {
            Log.w("FirebaseCrashlytics", "Could not persist event for session " + s, (Throwable)ex);
        }
        
        final FileNameFilter fileNameFilter = new FileNameFilter(3);
        
        final File file = new File((File) directoryLayout.sessionsDirectory, s);
        file.mkdirs();
        
        final List<File> asList = DirectoryLayout.asList(file.listFiles(fileNameFilter));
        Collections.sort(asList, new FileOrderComparator(4));
        
        // With 18 matching files and maxEvents of 15, the first three in sorted order are deleted;
        // with maxEvents of 0 all of them are.
        int i = asList.size();
        
        // delete the oldest events until the session is within the limit
        for (final File eventFile : asList) {
            if (i <= maxEvents) {
                break;
            }
            
            DirectoryLayout.deleteFile(eventFile);
            --i;
        }
    }
}
