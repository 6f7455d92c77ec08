package net.zenvalin.android.client.view;

/*****************************************************************************
 * One entry of the equalizer's preset spinner
 ****************************************************************************/
class EqPreset
{
  /** The equalizer's preset number; a negative value marks the user-defined entry. */
  final short presetIndex;

  /** The name shown in the spinner. */
  final String name;

  EqPreset(short presetIndex, String name)
  {
    this.presetIndex = presetIndex;
    this.name = name;
  }

  @Override
  public String toString()
  {
    // ArrayAdapter shows an item through toString().
    return (name == null ? "" : name);
  }
}
