package com.norlerio.data.iso2709;

public interface RecordParserEventHandler
{
    /**
     * This method is called when the leader is encountered in the ISO 2709
     * record
     * 
     * @param e
     *            Leader event structure
     */
    public void leaderEncountered(LeaderEvent e);

    /**
     * This method is called when a data field is encountered in the ISO 2709
     * record
     * 
     * @param e
     *            Data filed event structure
     */
    public void dataFieldEncountered(DataFieldEvent e);

    /**
     * This method is called when a subfield is encountered in the ISO 2709
     * record
     * 
     * @param e
     *            SubField event structure
     */
    public void subFieldEncountered(SubFieldEvent e);

    /**
     * This method is called when a control field is encountered in the ISO 2709
     * record
     * 
     * @param e
     *            Control field event structure
     */
    public void controlFieldEncountered(ControlFieldEvent e);

    /**
     * This method is called when the parser has finished reading the ISO 2709
     * record from the source.
     */
    public void endOfRecordEncountered();

    /**
     * This method is called when the parser has finished processing all the
     * subfields in a given datafield.
     * 
     * @param e
     *            DataFieldEvent
     */
    public void dataFieldEndEncountered(DataFieldEvent e);

    /**
     * This method is called when the parser has finished processing a subfield.
     * 
     * @param e
     *            SubFieldEvent
     */
    public void subFieldEndEncountered(SubFieldEvent e);

    /**
     * This method is called when the parser has finished processing a
     * controlfield.
     * 
     * @param e
     *            ControlFieldEvent
     */
    public void controlFieldEndEncountered(ControlFieldEvent e);
}
