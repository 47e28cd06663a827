package de.quanerio.servespeed.common.objects;

import android.os.Parcel;
import android.os.Parcelable;

public class TennisPlayerProfile extends Player implements Parcelable
{
protected int height=182;
protected int serveType=1, skill=2;

public final void set (int h, int serveType, int skill)
{
this.height=h;
// Serve type and skill are masked to the low two bits, so any input ends up in 0..3; height is
// stored unchecked.
this.serveType=serveType&3;
this.skill=skill&3;
}

public final void copyFrom (TennisPlayerProfile other)
{
this.height=other.height;
this.serveType=other.serveType;
this.skill=other.skill;
}

public final int getHeight ()
{
return this.height;
}

public final int getServeType ()
{
return this.serveType;
}

public final int getSkill ()
{
return this.skill;
}


// Parcelable interface methods follow...
public TennisPlayerProfile (Parcel data)
{
// Read order must match writeToParcel exactly: name, height, serve type, skill.
super(data.readString());
this.height=data.readInt();
this.serveType=data.readInt();
// Masking again keeps the 0..3 range even for parcels written elsewhere.
this.serveType&=3;
this.skill=data.readInt();
this.skill&=3;
}

public TennisPlayerProfile ()
{
super();
}

public TennisPlayerProfile (int h, int serveType, int skill)
{
super();
this.set(h, serveType, skill);
}

public static final Parcelable.Creator CREATOR=new TennisPlayerProfileCreator();

@Override
public int describeContents ()
{
return 0;
}

@Override
public void writeToParcel (Parcel out, int flags)
{
out.writeString(this.getName());
out.writeInt(this.height);
out.writeInt(this.serveType);
out.writeInt(this.skill);
}

}
