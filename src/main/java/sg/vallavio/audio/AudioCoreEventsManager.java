/*
 * Relays events from an audio playback core to the app by posting small Runnable commands to a
 * shared Handler, which runs each one on its thread and calls the matching Auxiliary callback.
 * Init must come first, because nearly every method dereferences sharedAuxiliary or sharedHandler.
 * A static counter tags the current reporting instance, and stopEventsReporting increments it.
 * Status, forced-shutdown, buffer, position, duration, metadata and ad events are dropped unless
 * their instance code equals the counter. Stream and file lifecycle reports are always posted and
 * carry a flag, computed when the command runs, telling whether their instance is still current.
 */
package sg.vallavio.audio;

import android.os.Handler;

import java.io.File;

import sg.vallavio.adswizz.AdswizzParserResult;
import sg.vallavio.app.common.RadioactiveApp;

/**
 * All members are static, so the class holds no per-object state.
 */
public final class  AudioCoreEventsManager {

    /**
     * Generation counter, starting at 0; within this class only stopEventsReporting changes it.
     * Producers read it, hand it back with each event, and only equality with the present value
     * counts. Because it is volatile, sharedInstanceCode() and the commands' run() can read the
     * latest value without taking the class lock.
     */
    protected static volatile long sharedInstanceCode = 0;
    /**
     * Null until Init, so calling any method that uses it before Init throws NullPointerException.
     * Commands read this field when they run, not when they are posted, so a later Init redirects
     * commands that are already queued.
     */
    protected static Auxiliary sharedAuxiliary;
    /**
     * Decides the thread on which every Auxiliary callback except the resource and cache-directory
     * lookups runs.
     */
    protected static Handler sharedHandler;

    /**
     * May be called again to swap both targets; it does not reset the instance counter.
     */
    public static synchronized void Init(final Auxiliary _auxiliary, final Handler _sharedHandler) {

        sharedAuxiliary = _auxiliary;
        sharedHandler = _sharedHandler;
    }

    /**
     * Same value as sharedInstanceCode(), but read under the class lock, so it cannot interleave
     * with a synchronized increment.
     */
    public static synchronized long getCurrentReportingCode() {

        return sharedInstanceCode;
    }

    /**
     * Runs the auxiliary lookup directly on the caller's thread, not through the handler.
     */
    public static synchronized File requestCacheDir() {

        return sharedAuxiliary.AudioCoreRequest__getCacheDirectory();
    }

    public static long sharedInstanceCode() {
        return sharedInstanceCode;
    }

    // ============== AUDIO CORE NOTIFICATIONS START

    public static synchronized void stopEventsReporting(final int errorMessageId) {

        // Passes a null parameter along with the message id.
        stopEventsReporting(errorMessageId, null);
    }

    public static synchronized void stopEventsReporting(final int errorMessageId, final String parameter) {

        // Bumping the code makes events from older instances be ignored
        sharedInstanceCode += 1;
        // An id of 0 means no message is posted. Any other id is posted as a plain status update,
        // with no instance check. Example: the counter moves from 5 to 6, the status is queued,
        // and events tagged 5 from then on are dropped or reported as not current.
        if (errorMessageId != 0) {
            sharedHandler.post(new CmdStatusUpdate(errorMessageId, parameter));

        }
    }

    public static synchronized void forcedShutdownNotify(long instanceCode, final int errorMessageResId, final String errorMsgParam) {

        // A stale instance code drops the notice silently, with no callback and no error.
        if (instanceCode == sharedInstanceCode) {
            sharedHandler.post(new CmdForcedShutdownNotify(errorMessageResId, errorMsgParam));
        }
    }

    public static synchronized void forcedShutdownNotify(long instanceCode, final int errorMessageResId) {

        forcedShutdownNotify(instanceCode, errorMessageResId, null);
    }

    public static synchronized void forcedShutdownNotify(long instanceCode, final RadioactiveApp.StringRes errorMessageResId) {

        forcedShutdownNotify(instanceCode, errorMessageResId, null);
    }

    /**
     * The enum is resolved to a resource id on the caller's thread while the lock is held, before
     * the instance check, so the lookup runs even when the event is then dropped.
     */
    public static synchronized void forcedShutdownNotify(long instanceCode, final RadioactiveApp.StringRes errorMessageResId, final String errorMsgParam) {

        forcedShutdownNotify(instanceCode, sharedAuxiliary.AudioCore__getResourceId(errorMessageResId), errorMsgParam);
    }

    public static synchronized void updateAppStatus(long instanceCode, final int statusStringResId, final String param) {

        // Same equality filter as the forced-shutdown path; a mismatched code posts nothing.
        if (instanceCode == sharedInstanceCode) {
            sharedHandler.post(new CmdStatusUpdate(statusStringResId, param));
        }
    }

    /**
     * Converts the enum through the auxiliary before delegating to the int overload.
     */
    public static synchronized void updateAppStatus(long instanceCode, final RadioactiveApp.StringRes statusStringResId, final String param) {

        updateAppStatus(instanceCode, sharedAuxiliary.AudioCore__getResourceId(statusStringResId), param);
    }

    public static synchronized void updateAppStatus(long instanceCode, final int statusStringResId) {

        updateAppStatus(instanceCode, statusStringResId, null);
    }

    public static synchronized void updateAppStatus(long instanceCode, final RadioactiveApp.StringRes statusStringResId) {

        updateAppStatus(instanceCode, sharedAuxiliary.AudioCore__getResourceId(statusStringResId), null);
    }

    /**
     * percentFilled is forwarded unchanged; no range check or clamping is done here.
     */
    public static synchronized void updateAudioBufferStatus(long instanceCode, final int percentFilled) {

        if (instanceCode == sharedInstanceCode) {
            sharedHandler.post(new CmdAudioBufferStatusUpdate(percentFilled));
        }
    }

    /**
     * The value is forwarded as-is, and the auxiliary callback names it in milliseconds.
     */
    public static synchronized void updateAudioCurrentPosition(long instanceCode, final int currentPosition) {

        if (instanceCode == sharedInstanceCode) {
            sharedHandler.post(new CmdAudioCurrenPositionUpdate(currentPosition));
        }
    }

    public static synchronized void updateAudioTotalDuration(long instanceCode, final int totalDuration) {

        if (instanceCode == sharedInstanceCode) {
            sharedHandler.post(new CmdAudioTotalDurationUpdate(totalDuration));
        }
    }

    /**
     * newMeta is passed through by reference, and null is not rejected here.
     */
    public static synchronized void updateMetaData(long instanceCode, final Song newMeta) {

        if (instanceCode == sharedInstanceCode) {
            sharedHandler.post(new CmdMetaDataUpdate(newMeta));
        }
    }

    /**
     * Unlike the update methods, this posts whatever the instance code is. Whether it is current
     * is decided at run time: posted with code 3 while the counter is 3, then a stop makes it 4
     * before the handler runs, so the callback receives false.
     */
    public static synchronized void reportAudioStreamStarted(long instanceCode, final Station station) {

        sharedHandler.post(new CmdAudioStreamStartedNotification(instanceCode, station));
    }

    /**
     * Same unfiltered posting as the start report; the duration in seconds is passed through
     * unchanged.
     */
    public static synchronized void reportAudioStreamStopped(long instanceCode, final Station station, final int streamDurationSeconds) {

        sharedHandler.post(new CmdAudioStreamStoppedNotification(instanceCode, station, streamDurationSeconds));
    }

    /**
     * The three file-playback reports share this pattern: always posted, with currency checked
     * when the command runs.
     */
    public static synchronized void reportAudioFilePlaybackPaused(long instanceCode, final AudioFileInformation audioFileInfo) {

        sharedHandler.post(new CmdAudioFilePlaybackPausedNotification(instanceCode, audioFileInfo));
    }

    public static synchronized void reportAudioFilePlaybackResumed(long instanceCode, final AudioFileInformation audioFileInfo) {

        sharedHandler.post(new CmdAudioFilePlaybackResumedNotification(instanceCode, audioFileInfo));
    }

    public static synchronized void reportAudioFilePlaybackCompleted(long instanceCode, final AudioFileInformation audioFileInfo) {

        sharedHandler.post(new CmdAudioFilePlaybackCompletedNotification(instanceCode, audioFileInfo));
    }

    /**
     * Filtered like the other updates, so an ad result from a stopped instance never reaches the
     * auxiliary.
     */
    public static synchronized void updateAdsWizzAd(long instanceCode, final AdswizzParserResult adsWizzInfo) {

        if (instanceCode == sharedInstanceCode) {
            sharedHandler.post(new CmdAdsWizzAdAvailable(adsWizzInfo));
        }
    }


    // ================================================================================================================================

    public interface Auxiliary {

        /**
         * Reached through CmdStatusUpdate, both from updateAppStatus and from stopEventsReporting
         * with a nonzero id; param may be null.
         */
        void AudioCore__onStatusUpdate(int messageId, String param);

        void AudioCore__notifyForcedShutdown(int messageId, String param);

        void AudioCore__onAudioBufferStatusUpdate(int bufferPercentFilled);

        /**
         * isCurrentInstance is true only when the reporting code still equals the counter at the
         * moment the command executes.
         */
        void AudioCore__onAudioStreamStarted(boolean isCurrentInstance, Station station);

        void AudioCore__onAudioStreamStopped(boolean isCurrentInstance, Station station, int streamDurationSeconds);

        void AudioCore__onAudioFilePlaybackPaused(boolean isCurrentInstance, AudioFileInformation audioFileInfo);

        void AudioCore__onAudioFilePlaybackResumed(boolean isCurrentInstance, AudioFileInformation audioFileInfo);

        void AudioCore__onAudioFilePlaybackCompleted(boolean isCurrentInstance, AudioFileInformation audioFileInfo);

        void AudioCore__onAudioCurrentPositionUpdate(int currentPositionInMillis);

        void AudioCore__onAudioTotalDurationUpdate(int totalDurationInMillis);

        void AudioCore__onMetaDataUpdate(Song newMeta);

        void AudioCore__onAdsWizzAdAvailable(AdswizzParserResult adsWizzInfo);

        void AudioCore__onStopTimerActivated();

        /**
         * Unlike the on-callbacks, both lookups are called synchronously on the caller's thread
         * while the class lock is held, so a slow implementation blocks every other synchronized
         * entry point.
         */
        int AudioCore__getResourceId(RadioactiveApp.StringRes resEnum);

        int AudioCore__getResourceId(RadioactiveApp.DrawableRes resEnum);

        /**
         * Invoked by requestCacheDir, also on the caller's thread.
         */
        File AudioCoreRequest__getCacheDirectory();
    }

    // ================================================================================================================================

    abstract static class CommandWithMessage implements Runnable {
        /**
         * Message resource id, either passed straight in or resolved from an enum before
         * construction.
         */
        final int messageStringId;
        /**
         * Optional argument for the message; it is null whenever an overload without a parameter
         * was used.
         */
        final String statusParam;

        CommandWithMessage(int msgId, String statusParam) {
            this.messageStringId = msgId;
            this.statusParam = statusParam;
        }

        CommandWithMessage(int msgId) {
            this(msgId, null);
        }
    }


    static class CmdStatusUpdate extends CommandWithMessage {

        CmdStatusUpdate(int msgId, String param) {
            super(msgId, param);
        }

        @Override
        public void run() {
            // Reads sharedAuxiliary at execution time, so the instance currently set by Init
            // receives the call.
            sharedAuxiliary.AudioCore__onStatusUpdate(messageStringId, statusParam);
        }

        @Override
        public String toString() {
            // Only the message id appears here, never the parameter.
            return "Audio::Update::Core>" + messageStringId;
        }
    }


    static class CmdForcedShutdownNotify extends CommandWithMessage {

        CmdForcedShutdownNotify(int msgId, String parameter) {
            super(msgId, parameter);
        }

        @Override
        public void run() {
            sharedAuxiliary.AudioCore__notifyForcedShutdown(messageStringId, statusParam);
        }

        @Override
        public String toString() {
            return "Audio::Notify::ForcedShutdown>" + messageStringId;
        }
    }

    // ============================================

    static class CmdMetaDataUpdate implements Runnable {

        private final Song meta;

        CmdMetaDataUpdate(Song _meta) {
            meta = _meta;
        }

        @Override
        public void run() {
            sharedAuxiliary.AudioCore__onMetaDataUpdate(meta);
        }

        @Override
        public String toString() {
            // String concatenation calls the Song's toString, and a null Song prints as "null".
            return "Audio::Update::Metadata>" + meta;
        }
    }

    static class CmdAdsWizzAdAvailable implements Runnable {

        public final AdswizzParserResult adsWizzInfo;

        CmdAdsWizzAdAvailable(AdswizzParserResult result) {
            this.adsWizzInfo = result;
        }

        @Override
        public void run() {
            sharedAuxiliary.AudioCore__onAdsWizzAdAvailable(adsWizzInfo);
        }

        @Override
        public String toString() {
            return "Audio::Update::AdsWizz>" + adsWizzInfo;
        }
    }

    // ================================================
    static class CmdAudioCurrenPositionUpdate implements Runnable {

        private final int currentPosition;

        CmdAudioCurrenPositionUpdate(int currentPosition) {
            this.currentPosition = currentPosition;
        }

        @Override
        public void run() {
            sharedAuxiliary.AudioCore__onAudioCurrentPositionUpdate(currentPosition);
        }

        @Override
        public String toString() {
            return "Audio::Update::CurrentPostion(ms)>" + currentPosition;
        }

    }


    static class CmdAudioTotalDurationUpdate implements Runnable {

        private final int totalDuration;

        CmdAudioTotalDurationUpdate(int totalDuration) {
            this.totalDuration = totalDuration;
        }

        @Override
        public void run() {
            sharedAuxiliary.AudioCore__onAudioTotalDurationUpdate(totalDuration);
        }

        @Override
        public String toString() {
            return "Audio::Update::TotalDuration(ms)>" + totalDuration;
        }

    }

    // ==============================================

    static class CmdAudioStreamStartedNotification implements Runnable {

        public final long instanceCode;
        public final Station station;

        CmdAudioStreamStartedNotification(long _instanceCode, Station _station) {
            instanceCode = _instanceCode;
            station = _station;
        }

        @Override
        public void run() {
            // The comparison reads the volatile counter without the class lock, so it sees any
            // increment made before this runnable executes.
            sharedAuxiliary.AudioCore__onAudioStreamStarted(instanceCode == sharedInstanceCode, station);
        }

        @Override
        public String toString() {
            return "Audio:::StreamStarted";
        }
    }


    static class CmdAudioStreamStoppedNotification implements Runnable {

        public final long instanceCode;
        public final Station station;
        public final int streamDurationSeconds;

        CmdAudioStreamStoppedNotification(long _instanceCode, Station _station, int _streamDurationSeconds) {
            instanceCode = _instanceCode;
            station = _station;
            streamDurationSeconds = _streamDurationSeconds;
        }

        @Override
        public void run() {
            // The stop report may arrive with false if the counter moved on, for example because
            // stopEventsReporting ran before this command.
            sharedAuxiliary.AudioCore__onAudioStreamStopped(instanceCode == sharedInstanceCode, station, streamDurationSeconds);
        }

        @Override
        public String toString() {
            return "Audio:::StreamStopped";
        }

    }


    static class CmdAudioFilePlaybackPausedNotification implements Runnable {

        public final long instanceCode;
        public final AudioFileInformation audioFileInfo;

        CmdAudioFilePlaybackPausedNotification(long _instanceCode, AudioFileInformation audioFileInfo) {
            instanceCode = _instanceCode;
            this.audioFileInfo = audioFileInfo;
        }

        @Override
        public void run() {
            sharedAuxiliary.AudioCore__onAudioFilePlaybackPaused(instanceCode == sharedInstanceCode, audioFileInfo);
        }

        @Override
        public String toString() {
            return "Audio:::AudioFilePaused";
        }

    }


    static class CmdAudioFilePlaybackResumedNotification implements Runnable {

        public final long instanceCode;
        public final AudioFileInformation audioFileInfo;

        CmdAudioFilePlaybackResumedNotification(long _instanceCode, AudioFileInformation audioFileInfo) {
            instanceCode = _instanceCode;
            this.audioFileInfo = audioFileInfo;
        }

        @Override
        public void run() {
            sharedAuxiliary.AudioCore__onAudioFilePlaybackResumed(instanceCode == sharedInstanceCode, audioFileInfo);
        }

        @Override
        public String toString() {
            return "Audio:::AudioFileResumed";
        }

    }


    static class CmdAudioFilePlaybackCompletedNotification implements Runnable {

        public final long instanceCode;
        public final AudioFileInformation audioFileInfo;

        CmdAudioFilePlaybackCompletedNotification(long _instanceCode, AudioFileInformation audioFileInfo) {
            instanceCode = _instanceCode;
            this.audioFileInfo = audioFileInfo;
        }

        @Override
        public void run() {
            // Same run-time currency check as the paused and resumed commands.
            sharedAuxiliary.AudioCore__onAudioFilePlaybackCompleted(instanceCode == sharedInstanceCode, audioFileInfo);
        }

        @Override
        public String toString() {
            return "Audio:::AudioFileCompleted";
        }

    }


    // =============================================================================

    static class CmdAudioBufferStatusUpdate implements Runnable {

        private final int bufferPercentFilled;

        CmdAudioBufferStatusUpdate(int percentFilled) {
            this.bufferPercentFilled = percentFilled;
        }

        @Override
        public void run() {
            // The percentage reaches the auxiliary exactly as it was given to
            // updateAudioBufferStatus.
            sharedAuxiliary.AudioCore__onAudioBufferStatusUpdate(bufferPercentFilled);
        }

        @Override
        public String toString() {
            return "Audio::Update::BufferFilled%>" + bufferPercentFilled;
        }

    }

}
