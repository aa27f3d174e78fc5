/*
 * Drives the library's package under Robolectric the way a React Native host would: it starts a
 * FaceIdServer and points faceid.host at it, builds an activity and a ReactApplicationContext,
 * registers each native module under its getName, and makes a view from each view manager with
 * three items. It then calls two module methods through call and waits in waitForCallbacks. The
 * pending count ties those two together: call raises it, each callback lowers it, and the wait
 * ends when it reaches zero.
 */
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.reactlibrary.RNReactNativeFaceRecognitionPackage;
import com.reactlibrary.ocr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import faceid.FaceIdServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * A React Native host in miniature, under Robolectric: it loads the package, registers what it
 * returns by name, calls the modules as JavaScript would and prints what each callback is handed.
 * Run with: mvn -B -ntp test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

  /**
   * The activity the context is resumed with; results of activities started from it are handed on
   * to the ReactApplicationContext, so modules listening for activity results receive them.
   */
  public static class HostActivity extends Activity {
    /**
     * Set in run right after the activity is built, which is before any activity result can
     * arrive.
     */
    ReactApplicationContext reactContext;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      reactContext.onActivityResult(this, requestCode, resultCode, data);
    }
  }

  /**
   * Modules keyed by the name their getName returns; call looks them up here, so a name that is
   * not registered ends in a NullPointerException.
   */
  private final Map<String, NativeModule> modules = new HashMap<>();
  /**
   * Callbacks handed out but not yet called.
   */
  private int pending;

  private void call(String module, String method, JavaOnlyMap arguments) throws Exception {
    pending++;
    Callback callback = args -> {
      pending--;
      System.out.println(module + "." + method + " callback: " + java.util.Arrays.toString(args));
    };
    // Every public method with this name and @ReactMethod is invoked with the map and the same
    // callback, so such a method must take exactly these two arguments, and a method that calls
    // back twice lowers pending twice.
    for (java.lang.reflect.Method m : modules.get(module).getClass().getMethods()) {
      if (m.getName().equals(method) && m.isAnnotationPresent(ReactMethod.class)) {
        m.invoke(modules.get(module), arguments, callback);
      }
    }
  }

  private void waitForCallbacks() throws InterruptedException {
    // Gives up after 1000 rounds, about ten seconds of sleeping, even if callbacks are still owed.
    for (int i = 0; i < 1000 && pending > 0; i++) {
      // Callbacks posted to the main looper, such as HttpRequestManager's answers, run only when
      // the looper is idled here; the sleep gives background threads time to post them.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }

  @Test
  public void run() throws Exception {
    FaceIdServer faceId = new FaceIdServer();
    // HttpRequestManager reads this property on each request and sends the request to the address
    // start returned instead of the real host.
    System.setProperty("faceid.host", faceId.start());

    HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
    ReactApplicationContext context = new ReactApplicationContext(activity.getApplicationContext());
    activity.reactContext = context;
    // Resumes the context with the activity, so modules that ask for the current activity get one.
    context.onHostResume(activity);
    context.registerNativeModule(new UIManagerModule(event -> System.out.println("event " + event.getEventName())));

    RNReactNativeFaceRecognitionPackage reactPackage = new RNReactNativeFaceRecognitionPackage();
    for (NativeModule module : reactPackage.createNativeModules(context)) {
      context.registerNativeModule(module);
      modules.put(module.getName(), module);
      System.out.println("registered native module " + module.getName());
    }
    for (ViewManager manager : reactPackage.createViewManagers(context)) {
      System.out.println("registered view manager " + manager.getName());
      View picker = manager.createView(new ThemedReactContext(context, activity));
      JavaOnlyArray items = new JavaOnlyArray();
      for (String label : new String[]{"身份证", "银行卡", "户口本"}) {
        JavaOnlyMap item = new JavaOnlyMap();
        item.putString("label", label);
        items.pushMap(item);
      }
      JavaOnlyMap props = new JavaOnlyMap();
      props.putArray("items", items);
      // Picks the second item, since positions count from 0.
      props.putInt("selected", 1);
      manager.updateProperties(picker, props);
      System.out.println("  made a picker showing " + ((android.view.ViewGroup) picker).getChildCount() + " rows");
    }

    JavaOnlyMap identity = new JavaOnlyMap();
    identity.putString("idcardName", "张三");
    identity.putString("idcardNum", "11010519491231002X");
    call("faceTool", "startDistinguish", identity);
    waitForCallbacks();

    JavaOnlyMap scan = new JavaOnlyMap();
    scan.putInt("certificateType", 1);
    scan.putString("fileName", "idcard");
    call("OCRTool", "scanCertification", scan);
    // Robolectric keeps the last dialog shown; here that is the menu the call has just opened.
    Dialog menu = ShadowDialog.getLatestDialog();
    System.out.println("OCRTool shows its menu; the user taps cancel");
    // Clicks cancel as a user would; the module's answer is then awaited like the others.
    menu.findViewById(R.id.btn_cancel).performClick();
    waitForCallbacks();

    faceId.stop();
  }
}
