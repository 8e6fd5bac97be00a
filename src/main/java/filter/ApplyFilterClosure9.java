/*
 * Keeps no state; construction only calls init, whose body is empty.
 */
package filter;

class ApplyFilterClosure9
{
  ApplyFilterClosure9()
  {
    init();
  }

  private final void init()
  {
  }
}
