// Lines moved out of src/main/java/transport/CallbackTask.java: the Task2, Callback and
// PlaybackEvent roles (upload rescheduling and player position listeners), which no app code
// constructs, with their imports and interfaces. Not compiled.

import constants.ScheduleConstants;

import events.EventRecord;

import legacyplayer.ListenerV1;
import legacyplayer.MediaPeriodInfo;

import listeners.Callback;

import model.ExecutionContext;

import playback.PlaybackEvent;

import player.PlayerListener;
import player.PlayerPosition;

import app.teltetor.AppRuntimeHelper;

import sync.Task2;

// implements Task2, Callback, PlaybackEvent

    @Override
    public Object call() {
        // Runs only on an instance whose target is an ExecutionContext and whose payload is an
        // EventRecord; it schedules an upload with index + 1, so a task built with index 2 passes
        // 3.
        ExecutionContext context = (ExecutionContext) target;
        EventRecord record = (EventRecord) payload;
        ((AppRuntimeHelper) context.workScheduler).scheduleUpload(record, index + 1, false);
        return null;
    }

    @Override
    public void invoke(Object o) {
        int switchValue = mode;
        Object second = payload;
        Object first = target;
        int m = index;
        // Mode 1 serves a ListenerV1 with MediaPeriodInfo values; every other mode takes the
        // default branch, which expects PlayerPosition values and a PlayerListener.
        switch (switchValue) {
            default:
                PlayerPosition oldPosition = (PlayerPosition) first;
                PlayerPosition newPosition = (PlayerPosition) second;
                PlayerListener playerListener = (PlayerListener) o;
                int i = ScheduleConstants.DEFAULT_VALUE;
                // Each listener hears the index-only callback first and then the one carrying the
                // old and new positions, both with the same index.
                playerListener.onPositionDiscontinuity(m);
                playerListener.onPositionDiscontinuity(oldPosition, newPosition, m);
                break;
            case 1:
                MediaPeriodInfo oldPeriod = (MediaPeriodInfo) first;
                MediaPeriodInfo newPeriod = (MediaPeriodInfo) second;
                ListenerV1 listenerV1 = (ListenerV1) o;
                // Same order as the default branch, with media periods in place of positions.
                listenerV1.onPositionDiscontinuity(m);
                listenerV1.onPositionDiscontinuity(oldPeriod, newPeriod, m);
                break;
        }
    }

