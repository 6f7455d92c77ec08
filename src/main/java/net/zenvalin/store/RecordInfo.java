/*
 * Holds one record's values; RecordManager.read fills it from a FixedRecord and save writes it
 * back, while matches decides by level whether a number selects it.
 */
package net.zenvalin.store;

public class RecordInfo
{
    public int key = 0;
    public String name = "";
    public short type = 0;
    public boolean enabled = false;
    public long  startTime = 0L;
    public long  endTime = 0L;
    public String description = "";
    public short level = -1;
    public int    index = 0;

    public RecordInfo()
    {
        this.reset();
    }
    
    public void reset()
    {
        this.key = 0;
        this.name="";
        this.type = 0;
        this.enabled = false;
        this.startTime = 0;
        this.endTime = 0;
        this.description = "";
        this.level = -1;
        this.index = 0;
        
    }

    /**
     * Only a level of exactly 0 compares index with the argument; a level of 2 and an index of 7,
     * for example, still matches 3.
     */
    public boolean matches ( int curent )
    {
        if ( this.level < 0 )
        {
            return true;
        }
        
        if ( this.level > 0 )
        {
            return true;
        }

        return ( this.index == curent );
    }
    
}
