/*
 * Timer task that runs one HTTP fetch while SmsSender.pending is set: it reads the /ad resource,
 * splits its first URL into host and path, stores the reply in SmsSender.response or sets
 * errorCode 2 on IOException, then clears pending. The next run with pending false sets finished,
 * after which runs do nothing.
 */
import java.io.IOException;
import java.util.TimerTask;

final class RefreshTask extends TimerTask {
    public final void run() {
        String content;
        if (!SmsSender.finished) {
            String host;
            int searchFrom;
            int lineEnd;
            if (!SmsSender.pending) {
                SmsSender.finished = true;
            }

            if (SmsSender.pending) {
                // the resource holds a URL; split it into host and path (up to the end of the line)
                content = Http.readResource("/ad");
                int schemeEnd = content.indexOf("//", 0);
                int hostEnd = content.indexOf("/", schemeEnd + 3);
                host = content.substring(schemeEnd + 2, hostEnd);
                searchFrom = hostEnd;
                if (content.indexOf("\r\n", searchFrom) == -1) {
                    lineEnd = content.length();
                } else {
                    lineEnd = content.indexOf("\r\n", searchFrom);
                }

                String path = content.substring(searchFrom + 1, lineEnd);

                try {
                    SmsSender.response = Http.fetch(host, path);
                } catch (IOException e) {
                    SmsSender.errorCode = 2;
                }

                SmsSender.pending = false;
            }
        }

    }
}
