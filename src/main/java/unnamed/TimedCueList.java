/*
 * Maps a microsecond time to cues and lists indexed event times.
 */
package unnamed;

import java.util.List;

public interface TimedCueList {
    List getCues(long timeUs);

    int getEventTimeCount();

    long getEventTime(int index);

    int getNextEventTimeIndex(long timeUs);
}
