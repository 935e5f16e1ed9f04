/*
 * Adapts a list of Sprav id/name pairs to a Swing combo box: the box shows names, while callers
 * read and set the choice by id through getCurrentId and setCurrent, with every selection resolved
 * by name lookup.
 */
package sbgc.ui;

import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

import sbgc.object.Sprav;

/**
 * combobox for Sprav class
 */
public class SpravComboBoxModel extends AbstractListModel implements ComboBoxModel
{
        /**
         * selectedItem holds the shown name and current its Sprav; setSelectedItem updates both
         * together, and both stay null until a matching name is selected.
         */
        private Object selectedItem = null;
        private final List<Sprav> elements;
        private Sprav current = null;

        public SpravComboBoxModel( List<Sprav> ops )
        {
            // The list is kept by reference, so later changes to it show through getSize and
            // getElementAt.
            this.elements = ops;
        }

        Sprav findElement( Integer id )
        {
            for (Sprav row: elements)
            {
                if ( row.getId().equals(id) ) return row;
            }
            return null;
        }
        /**
         * Ignores case and returns the first match, so of two entries with equal names the earlier
         * one always wins.
         */
        Sprav findElement( String name )
        {
            for (Sprav row: elements)
            {
                if ( row.getName().equalsIgnoreCase(name) ) return row;
            }
            return null;
        }

        @Override
        public Object getElementAt(int i)
        {
            Sprav row = elements.get(i);
            return row.getName();
        }
        @Override
        public int getSize()
        {
            return elements.size();
        }
        @Override
        public void setSelectedItem(Object newValue)
        {
            // Null and names not in the list leave the old selection unchanged.
            if ( newValue == null ) return;
            Sprav row = findElement((String)newValue);
            if ( row != null )
            {
                selectedItem = newValue;
                current = row;
                // The index range -1,-1 marks a selection change rather than an item change, which
                // makes the combo box refresh its shown value.
                fireContentsChanged(this,-1,-1); //this to update combobox
            }
        }
        @Override
        public Object getSelectedItem()
        {
            return selectedItem;
        }

        public Sprav getCurrent()
        {
            return current;
        }
        public Integer  getCurrentId()
        {
            if ( current != null)
                return current.getId();
            // With nothing selected this returns 0, the same as an entry whose id is 0.
            return 0;
        }
        /**
         * Selects the first entry with this id by way of its name; an unknown id changes nothing.
         */
        public void  setCurrent(Integer currentID)
        {
            for (int i = 0; i < elements.size(); i++)
            {
                Sprav row = elements.get(i);
                Integer mode = row.getId();
                if ( mode.compareTo(currentID) == 0 )
                {
                    setSelectedItem(row.getName());
                    break;
                }
            }
        }
}
