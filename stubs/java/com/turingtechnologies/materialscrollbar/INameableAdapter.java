// Stand-in for the material scroll bar (com.turingtechnologies.materialscrollbar), which no registry here serves: a draggable bar that names the letter under it.
package com.turingtechnologies.materialscrollbar;

/** An adapter that names the letter of each position. */
public interface INameableAdapter {
    Character getCharacterForElement(int element);
}
