/*
 * Keeps no state; construction only calls init, whose body is empty.
 */
package filter;

class ApplyFilterClosure5
{
  ApplyFilterClosure5()
  {
    init();
  }

  private final void init()
  {
  }
}
