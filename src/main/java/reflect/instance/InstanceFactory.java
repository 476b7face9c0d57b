/*
 * Holds one argument whose meaning depends on kind and on which interface is called. As an
 * InstanceSupplier, kind 1 makes create() call a no-argument Constructor held in arg, and every
 * other kind hands arg, as a Class, to Allocator.INSTANCE. As a ViewVisitor, run passes arg, read
 * as a Class array, together with the view to ViewUtils.a. An arg of the wrong type for the path
 * taken fails with a ClassCastException.
 */
package reflect.instance;

import android.view.View;

import construct.Allocator;
import construct.InstanceSupplier;

import errors.Failures;

import io.flutter.util.ViewUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import math.MathUtils;

import reflection.ReflectionSupport;

public final class InstanceFactory implements ViewUtils.ViewVisitor, InstanceSupplier {
   public final int kind;
   public final Object arg;

   public InstanceFactory(int kind, Object arg) {
      this.kind = kind;
      this.arg = arg;
   }

   @Override
   public Object create() {
      int kind = this.kind;
      Object arg = this.arg;
      // Only kind 1 takes the constructor path; every other value, including 0, falls through to
      // the allocator.
      switch (kind) {
         case 1:
            Constructor constructor = (Constructor)arg;

            Object instance = null;
            try {
               // A null varargs array is treated as an empty argument list, so this calls the
               // no-argument constructor.
               instance = constructor.newInstance(null);
            } catch (InstantiationException e) {
               Failures.raise("Failed to invoke constructor '", ReflectionSupport.describe(constructor), "' with no args", e);
            } catch (InvocationTargetException e) {
               // The cause is unwrapped so the exception thrown by the constructor itself becomes
               // the cause, not the reflective wrapper.
               throw new RuntimeException("Failed to invoke constructor '" + ReflectionSupport.describe(constructor) + "' with no args", e.getCause());
            } catch (IllegalAccessException e) {
               MathUtils utils = ReflectionSupport.utils;
               throw new RuntimeException(
                  "Unexpected IllegalAccessException occurred (Gson 2.12.0). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.",
                  e
               );
            }

            return instance;
         default:
            Class type = (Class)arg;

            try {
               // Any exception from the allocator is rethrown with a message listing ways to make
               // the type constructible.
               return Allocator.INSTANCE.allocate(type);
            } catch (Exception e) {
               throw new RuntimeException(
                  "Unable to create instance of "
                     + type
                     + ". Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.",
                  e
               );
            }
      }
   }

   @Override
   public boolean run(View view) {
      return ViewUtils.a((Class[])this.arg, view);
   }
}
