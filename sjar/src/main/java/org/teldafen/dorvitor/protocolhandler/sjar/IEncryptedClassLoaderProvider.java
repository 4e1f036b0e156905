package org.teldafen.dorvitor.protocolhandler.sjar;

/**
 * Interface to give us a classLoader.
 */
public interface IEncryptedClassLoaderProvider {

  /**
   * Returns a class loader set up from the given configuration file path.
   */
  public ClassLoader getInstance(String configFile);

}
