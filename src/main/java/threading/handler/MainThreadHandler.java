/*
 * Builds Handlers on a given Looper whose messages are asynchronous, reaching the platform's
 * hidden or newer APIs by reflection. The static initializer uses createHandler for the main
 * looper and wraps the result in a HandlerDispatcher, capturing any failure as a FailedResult so
 * class loading does not throw. Errors inside createHandler escape unchecked through rethrow.
 */
package threading.handler;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import java.lang.reflect.Constructor;

import result.FailedResult;

public abstract class MainThreadHandler {
   private static volatile Choreographer choreographer;

   static {
      Object outcome;
      try {
         // A Throwable here, e.g. from the reflective lookups, is kept as a FailedResult instead
         // of failing class initialization.
         outcome = new HandlerDispatcher(createHandler(Looper.getMainLooper()), false);
      } catch (Throwable e) {
         outcome = new FailedResult(e);
      }

      HandlerDispatcher mainDispatcher = (HandlerDispatcher)(outcome instanceof FailedResult ? null : outcome);
   }

   public static final Handler createHandler(Looper looper) {
      try {
         // From API 28 the static Handler.createAsync factory is used.
         if (Build.VERSION.SDK_INT >= 28) {
            Class[] parameterTypes = {Looper.class};
            Object handler = Handler.class
               .getDeclaredMethod("createAsync", parameterTypes)
               .invoke(null, looper);

            return (Handler)handler;
         } else {
            // Below 28 the three-argument constructor with async set to true is used; if it is
            // absent the handler falls back to an ordinary synchronous one.
            Constructor<Handler> constructor;
            try {
               constructor = Handler.class.getDeclaredConstructor(Looper.class, Handler.Callback.class, boolean.class);
            } catch (NoSuchMethodException e) {
               return new Handler(looper);
            }

            return constructor.newInstance(looper, null, Boolean.TRUE);
         }
      } catch (Throwable e) {
         // Checked reflection exceptions leave the method unwrapped; the throw keyword only
         // satisfies the compiler since rethrow never returns.
         throw rethrow(e);
      }
   }

   // Rethrows any throwable without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to T is erased, so the original throwable is thrown as-is without being declared
      // or wrapped.
      throw (T)thrown;
   }
}
