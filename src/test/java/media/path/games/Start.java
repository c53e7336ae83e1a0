package media.path.games;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start example: does the host's part under Robolectric and no more. It starts MainActivity as
// the launcher does, or with the VIEW intent of the link given as -Dlink=pathworld://join#..., and
// prints the URL the WebView loaded and the page that the app's own WebViewClient serves for it.
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void start() throws Exception {
    String link = System.getProperty("link");
    Intent intent = link == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    String url = shadowOf(activity.web).getLastLoadedUrl();
    System.out.println(url);
    System.out.println(new String(serve(activity, url).getData().readAllBytes(), "UTF-8"));
  }

  // A request for url as the WebView makes it; the app's client reads only getUrl().
  static WebResourceRequest request(String url) {
    return (WebResourceRequest) Proxy.newProxyInstance(Start.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
  }

  static WebResourceResponse serve(MainActivity activity, String url) {
    return shadowOf(activity.web).getWebViewClient().shouldInterceptRequest(activity.web, request(url));
  }
}
