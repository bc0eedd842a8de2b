/*
 * Holds a route's ID, display text and stop mode; toString yields only the text.
 */
package com.melnetia;

public class Route{
	public int ID;
	public String Text;
	public int StopMode;
	public Route(int id,String text,int stopmode)
	{
		this.ID=id;
		this.Text=text;
        this.StopMode=stopmode;
		
	}
	@Override
	public String toString()
	{
		return Text;
		
	}
}
