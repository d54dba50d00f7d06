package unnamed;

import java.util.List;

public interface TimedCueList {
    List getCues(long timeUs);

    int getItemCount();

    long getItemViewType(int index);

    int validateTimestamp(long timeUs);
}
