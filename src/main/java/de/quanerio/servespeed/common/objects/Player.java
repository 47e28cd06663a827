/*
 * A named participant that can post itself as a message object through BaseActivity.post; the name
 * falls back to "Player" when set to null.
 */
package de.quanerio.servespeed.common.objects;

import android.os.Message;
import android.util.Log;

import de.quanerio.servespeed.common.BaseActivity;

public class Player
{
private String name="Player";

protected Player ()
{
super();
}

public Player (String name)
{
super();
this.setName(name);
}

public final String getName ()
{
return this.name;
}

protected final void setName (String str)
{
this.name=str==null?"Player":str;
}

public final boolean sendMessage (int msgType)
{
Message m=new Message();
if (m!=null) {
m.what=msgType;
m.obj=this;
try {
return BaseActivity.post(m);
} catch (Exception e) {
Log.e("PLA", "can't send message", e);
}
}
Log.w("PLA", "can't send message!");
return false;
}

protected final boolean adoptName (Player other)
{
boolean r=false;
// Copies only when other is non-null and not equal, and returns whether the name was taken.
if (other!=null && !this.equals(other)) {
this.name=other.name;
r=true;
}
return r;
}
}
