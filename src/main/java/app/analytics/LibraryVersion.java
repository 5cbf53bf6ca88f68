/*
 * Immutable value pairing a library name with a version string, with equality, hashing and text
 * all built from both fields.
 */
package app.analytics;

public final class LibraryVersion
{
    public final String libraryName;
    public final String version;
    
    /**
     * Only version is checked: a null versionText throws NullPointerException, while libName is
     * stored as given and later dereferenced by equals and hashCode.
     */
    public LibraryVersion(String libName, String versionText)
    {
        libraryName = libName;
        if (versionText == null)
        {
            throw new NullPointerException("Null version");
        }
        else
        {
            version = versionText;
            return;
        }
    }

    @Override
    public final boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        else
        {
            if (obj instanceof LibraryVersion)
            {
                LibraryVersion otherVersion = (LibraryVersion)obj;
                if(libraryName.equals(otherVersion.libraryName))
                {
                    if(this.version.equals(otherVersion.version))
                    {
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
                return false;
            }
            return false;
        }
    }

    @Override
    public final int hashCode()
    {
        // Since * binds tighter than ^, this is ((name hash ^ 0xf4243) * 1000003) ^ version hash,
        // wrapping on int overflow; equal objects hash alike.
        return (libraryName.hashCode() ^ 0xf4243) * 1000003 ^ version.hashCode();
    }

    @Override
    public final String toString()
    {
        // For name core and version 2 this yields LibraryVersion{libraryName=core, version=2}.
        StringBuilder stringBuilder = new StringBuilder("LibraryVersion{libraryName=");
        StringBuilder stringBuilder2 = stringBuilder.append(libraryName);
        StringBuilder stringBuilder3 = stringBuilder2.append(", version=");
        return stringBuilder3.append(version).append("}").toString();
    }
}
