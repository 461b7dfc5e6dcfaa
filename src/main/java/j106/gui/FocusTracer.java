/*
 * Defines a tab order from the sequence in which components were added, wrapping from the last
 * back to the first and from the first to the last.
 */
package j106.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.ArrayList;
import java.util.List;

public class FocusTracer extends FocusTraversalPolicy
{
    private ArrayList <Component> componentList;
	
	public FocusTracer()
	{
		componentList=new ArrayList<Component>();
	}
	
	public void addTo(Component c)
	{
		componentList.add(c);
	}
	
	public List <Component> getComponentList()
	{
		return componentList;
	}

	public Component getComponentAfter(Container container, Component component)
	{
		int i=componentList.indexOf(component);
		// A component not in the list has index -1, which passes this test and returns the first
		// component.
		if(i<componentList.size()-1) return componentList.get(i+1);
		else
		if(i==componentList.size()-1) return componentList.get(0);
		else return null;
	}

	public Component getComponentBefore(Container container, Component component)
	{
		int i=componentList.indexOf(component);
		// Here an unknown component (index -1) gives null, while index 0 wraps to the last
		// component.
		if(i>0) return componentList.get(i-1);
		else
		if(i==0) return componentList.get(componentList.size()-1);
		else return null;
	}

	public Component getDefaultComponent(Container cont)
	{
		return componentList.get(0);
	}

	public Component getFirstComponent(Container cont)
	{
		return componentList.get(0);
	}

	public Component getLastComponent(Container cont)
	{
		return componentList.get(componentList.size()-1);
	}
}
