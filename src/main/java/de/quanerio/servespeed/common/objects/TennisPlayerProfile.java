package de.quanerio.servespeed.common.objects;

import android.os.Parcel;
import android.os.Parcelable;

public class TennisPlayerProfile extends Player implements Parcelable
{
protected int height=182;
protected int forehandGrip=1, backhandGrip=2;

public final void set (int h, int f, int b)
{
this.height=h;
// Grips are masked to the low two bits, so any input ends up in 0..3; height is stored unchecked.
this.forehandGrip=f&3;
this.backhandGrip=b&3;
}

public final void copyFrom (TennisPlayerProfile other)
{
this.height=other.height;
this.forehandGrip=other.forehandGrip;
this.backhandGrip=other.backhandGrip;
}

public final int getHeight ()
{
return this.height;
}

public final int getForehandGrip ()
{
return this.forehandGrip;
}

public final int getBackhandGrip ()
{
return this.backhandGrip;
}


// Parcelable interface methods follow...
public TennisPlayerProfile (Parcel data)
{
// Read order must match writeToParcel exactly: name, height, forehand grip, backhand grip.
super(data.readString());
this.height=data.readInt();
this.forehandGrip=data.readInt();
// Masking again keeps the 0..3 grip range even for parcels written elsewhere.
this.forehandGrip&=3;
this.backhandGrip=data.readInt();
this.backhandGrip&=3;
}

public TennisPlayerProfile ()
{
super();
}

public TennisPlayerProfile (int h, int f, int b)
{
super();
this.set(h, f, b);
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
out.writeInt(this.forehandGrip);
out.writeInt(this.backhandGrip);
}

}
