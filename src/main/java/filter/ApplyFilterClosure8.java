/*
 * Keeps no state; construction only calls init, whose body is empty.
 */
package filter;

class ApplyFilterClosure8
{
  ApplyFilterClosure8()
  {
    init();
  }

  private final void init()
  {
  }
}
