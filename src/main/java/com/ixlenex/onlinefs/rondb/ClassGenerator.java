/*
 * Builds at run time, with Javassist, a subclass of ClusterJ's DynamicObject for one table and
 * loads it. The only method added besides the default constructor is table(), which returns the
 * table name. Each class is defined by a new loader whose parent is DynamicObject's loader, so one
 * className can be generated more than once without a duplicate-definition error.
 */
package com.ixlenex.onlinefs.rondb;

import com.mysql.clusterj.DynamicObject;

import java.io.IOException;

import javassist.CannotCompileException;
import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;
import javassist.NotFoundException;

/**
 * Generates the DynamicObject subclass that maps one feature group table.
 */
public class ClassGenerator {

  /**
   * ClassPool(true) searches the system class path. The constructor adds DynamicObject's own class
   * path so that its class is found even when another loader loaded it.
   */
  private final ClassPool classPool = new ClassPool(true);

  public ClassGenerator() {
    classPool.insertClassPath(new ClassClassPath(DynamicObject.class));
  }

  /**
   * Makes and loads a subclass of DynamicObject named className whose table() returns tableName.
   */
  public synchronized Class<?> generateClass(String className, String tableName)
      throws NotFoundException, CannotCompileException {
    CtClass ctClass = classPool.makeClass(className, classPool.get(DynamicObject.class.getName()));
    ctClass.addConstructor(CtNewConstructor.defaultConstructor(ctClass));
    // tableName is pasted into a Java string literal that Javassist compiles, so it must be valid
    // inside such a literal.
    ctClass.addMethod(CtNewMethod.make(
        "public String table() { return \"" + tableName + "\"; }", ctClass));
    byte[] bytecode;
    try {
      bytecode = ctClass.toBytecode();
    } catch (IOException e) {
      throw new CannotCompileException(e);
    } finally {
      // detach drops the class from the pool whether or not toBytecode succeeds, so a later call
      // with the same className can make it again.
      ctClass.detach();
    }
    return new RowClassLoader(DynamicObject.class.getClassLoader()).define(className, bytecode);
  }

  private static class RowClassLoader extends ClassLoader {
    RowClassLoader(ClassLoader parent) {
      super(parent);
    }

    Class<?> define(String className, byte[] bytecode) {
      return defineClass(className, bytecode, 0, bytecode.length);
    }
  }
}
