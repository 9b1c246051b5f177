/*
 * Parser event carrying the record leader as a string.
 */
package com.norlerio.data.iso2709;

public class LeaderEvent
{

  private String leader;

  public LeaderEvent(String leader)
  {
    this.leader = leader;
  }

  public String getLeader()
  {
    return leader;
  }

}
