/*
 * Parses a date string by fixed position in the form MM/DD/YYYY: month from indexes 0-1, day from
 * 3-4, year from 6 on.
 */
package com.ralrazo.openpoint;

class FODate
{
    int miMonth = 0;
    int miDay = 0;
    int miYear = 0;

    public FODate(String asDate)
    {
	this.miMonth = CommonRtns.atoi(asDate.substring(0,2));
	this.miDay   = CommonRtns.atoi(asDate.substring(3,5));
	this.miYear  = CommonRtns.atoi(asDate.substring(6));
    }
    public int getMonth()
    {
	return this.miMonth;
    }
    public int getDay()
    {
	return this.miDay;
    }
    public int getYear()
    {
	return this.miYear;
    }
    /**
     * Drops the first two digits of the year text, so 2045 gives 45.
     */
    public int get2DigYear() 
    {
	return CommonRtns.atoi(CommonRtns.itoa(this.miYear).substring(2));
    }
}
