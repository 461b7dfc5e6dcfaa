/*
 * Callback contract: implementers receive each JCustomEvent through processEvent.
 */
package lanvalia;

public
interface JCustomListener {

  public
  void processEvent(JCustomEvent jce);

}
