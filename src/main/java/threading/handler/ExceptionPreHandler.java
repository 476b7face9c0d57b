/*
 * On Android 8.0 and 8.1 only, passes an uncaught exception to the thread pre-handler, which it
 * looks up reflectively through Thread.getUncaughtExceptionPreHandler. The lookup runs once and
 * its result, a Method or null, is cached in _preHandler. On other versions, or when the method or
 * a handler is absent, handleUncaught does nothing.
 */
package threading.handler;

import android.os.Build;

import elements.ContextElement;
import elements.ExceptionHandlerElement;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import keys.ContextKeys;

public final class ExceptionPreHandler extends ContextElement implements ExceptionHandlerElement {
   // Holds this until the lookup has run, then the found method or null.
   private volatile Object _preHandler = this;

   public ExceptionPreHandler() {
      super(ContextKeys.EXCEPTION_HANDLER);
   }

   public final void handleUncaught(Throwable exception) throws IllegalAccessException, InvocationTargetException {
      int sdk = Build.VERSION.SDK_INT;
      // API levels 26 and 27 are the only range that runs; for example 28 falls outside sdk < 28
      // and returns at once.
      if (26 <= sdk && sdk < 28) {
         Object cached = this._preHandler;
         Thread.UncaughtExceptionHandler handler = null;
         Method getter;
         // Anything other than this means the lookup already ran, so a cached null skips both the
         // reflection and the call.
         if (cached != this) {
            getter = (Method)cached;
         } else {
            try {
               getter = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
               // The method is invoked with a null receiver below, so anything not both public and
               // static is discarded.
               if (!Modifier.isPublic(getter.getModifiers()) || !Modifier.isStatic(getter.getModifiers())) {
                  getter = null;
               }
            } catch (Throwable e) {
               getter = null;
            }

            this._preHandler = getter;
         }

         Object preHandler;
         if (getter != null) {
            // Reflective failures of the call itself propagate as the declared
            // IllegalAccessException or InvocationTargetException.
            preHandler = getter.invoke(null);
         } else {
            preHandler = null;
         }

         // The instanceof check also turns a null result into no handler.
         if (preHandler instanceof Thread.UncaughtExceptionHandler) {
            handler = (Thread.UncaughtExceptionHandler)preHandler;
         }

         if (handler != null) {
            handler.uncaughtException(Thread.currentThread(), exception);
         }
      }
   }
}
