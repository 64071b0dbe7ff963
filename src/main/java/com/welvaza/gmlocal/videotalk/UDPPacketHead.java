/*
 * Builds the fixed 28-byte header put in front of UDP media payloads and joins it to a data field.
 * Setters fill the fields, with setAlen and setSlen keeping tlen equal to alen + 28 + slen;
 * getHead writes each field low byte first into a fresh array, stores it in head and returns it.
 * getSendPacket copies that stored head, so getHead must run after any change, or the old or
 * initial all-zero header goes out.
 */
package com.welvaza.gmlocal.videotalk;

import java.io.Serializable;

/**
 * 数据包包头，9960包头
 *
 */
public class UDPPacketHead implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * getHead indexes as headLength minus a constant from 1 to 28, so the layout holds only for
     * 28; a smaller value gives negative indexes and an ArrayIndexOutOfBoundsException, a larger
     * one leaves extra zero bytes in front.
     */
    private int headLength = 28;      //包头长度，固定为28字节
    private byte[] head = new byte[headLength];
    /**
     * Number of data bytes getSendPacket copies; the default 512 gives a 540-byte packet.
     */
    private int dataLength = 512;     //数据域长度，随帧头长度变化
    private byte[] data = new byte[dataLength];

    private int packet_cnt = 1;       //合包包数
    private short packet_size = 512;	 //包大小
    private short packet_idx = 0;	 //包序号
    private short alen = 0;		 //音频数据长度 
    private short atype = 0;		 //音频类型
    private short tlen = 28;		 //总数据长度（包头最小值28）
    private short dead = 0;		 //保留
    private int seq = 0;			 //发送序列号（视频）
    private short slen = 0;		 //视频数据长度
    /**
     * getHead writes only the low 16 bits of vtype, into bytes 22 and 23.
     */
    private int vtype = 1;		 //视频类型(Bit32= 0 512kbps, 1 2M BPS, Bit16= 0 H.263, 1 /* H.264 */)
    private int checksum = 0;	 //校验


    public int getPacket_cnt() {
        return packet_cnt;
    }



    public void setPacket_cnt(int packet_cnt) {
        this.packet_cnt = packet_cnt;
    }



    public short getPacket_size() {
        return packet_size;
    }



    public void setPacket_size(short packet_size) {
        this.packet_size = packet_size;
    }



    public short getPacket_idx() {
        return packet_idx;
    }



    public void setPacket_idx(short packet_idx) {
        this.packet_idx = packet_idx;
    }



    public short getAlen() {
        return alen;
    }



    public void setAlen(short alen) {
        this.alen = alen;
        // tlen is a short: alen 300 with slen 0 gives 328, and sums above 32767 wrap to negative.
        this.tlen = (short) (this.alen + 28 + this.slen);
    }



    public short getAtype() {
        return atype;
    }



    public void setAtype(short atype) {
        this.atype = atype;
    }



    public short getTlen() {
        return tlen;
    }

    public short getDead() {
        return dead;
    }

    public void setDead(short dead) {
        this.dead = dead;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public short getSlen() {
        return slen;
    }

    public void setSlen(short slen) {
        this.slen = slen;
        this.tlen = (short) (this.alen + 28 + this.slen);
    }

    public int getVtype() {
        return vtype;
    }

    public void setVtype(int vtype) {
        this.vtype = vtype;
    }

    public int getChecksum() {
        return checksum;
    }

    public void setChecksum(int checksum) {
        this.checksum = checksum;
    }

    public int getDataLength() {
        return dataLength;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }



    public byte[] getData() {
        return data;
    }



    public void setData(byte[] data) {
        // Keeps the caller's array itself and leaves dataLength unchanged, so the array must hold
        // at least dataLength bytes or getSendPacket throws; call setDataLength first when the
        // size changes.
        this.data = new byte[this.dataLength];
        this.data = data;
    }

    public int getHeadLength() {
        return headLength;
    }

    public void setHeadLength(int headLength) {
        this.headLength = headLength;
    }

    /*
     * 合成包头信息，返回包头字节流
     */
    public byte[] getHead(){

        // Byte offsets with headLength 28: packet_cnt 0-3, packet_size 4-5, packet_idx 6-7, alen
        // 8-9, atype 10-11, tlen 12-13, dead 14-15, seq 16-19, slen 20-21, vtype 22-23, checksum
        // 24-27.
        head = new byte[headLength];
        head[headLength-25] = (byte)((this.packet_cnt>>24)&0xFF);
        head[headLength-26] = (byte)((this.packet_cnt>>16)&0xFF);
        head[headLength-27] = (byte)((this.packet_cnt>>8)&0xFF);
        // Low byte first, so packet_cnt 1 is written as 01 00 00 00.
        head[headLength-28] = (byte)(this.packet_cnt&0xFF);

        head[headLength-23] = (byte)((this.packet_size>>8)&0xFF);
        head[headLength-24] = (byte)(this.packet_size&0xFF);

        head[headLength-21] = (byte)((this.packet_idx>>8)&0xFF);
        head[headLength-22] = (byte)(this.packet_idx&0xFF);

        // alen 300 = 0x012C is written as 0x2C at offset 8 and 0x01 at offset 9.
        head[headLength-19] = (byte)((this.alen>>8)&0xFF);
        head[headLength-20] = (byte)(this.alen&0xFF);

        head[headLength-17] = (byte)((this.atype>>8)&0xFF);
        head[headLength-18] = (byte)(this.atype&0xFF);

        head[headLength-15] = (byte)((this.tlen>>8)&0xFF);
        head[headLength-16] = (byte)(this.tlen&0xFF);

        head[headLength-13] = (byte)((this.dead>>8)&0xFF);
        head[headLength-14] = (byte)(this.dead&0xFF);

        head[headLength-9] = (byte)((this.seq>>24)&0xFF);
        head[headLength-10] = (byte)((this.seq>>16)&0xFF);
        head[headLength-11] = (byte)((this.seq>>8)&0xFF);
        head[headLength-12] = (byte)(this.seq&0xFF);

        head[headLength-7] = (byte)((this.slen>>8)&0xFF);
        head[headLength-8] = (byte)(this.slen&0xFF);

        head[headLength-5] = (byte)((this.vtype>>8)&0xFF);
        head[headLength-6] = (byte)(this.vtype&0xFF);

        // The checksum field is copied as set by setChecksum; nothing here derives it from the
        // other bytes.
        head[headLength-1] = (byte)((this.checksum>>24)&0xFF);
        head[headLength-2] = (byte)((this.checksum>>16)&0xFF);
        head[headLength-3] = (byte)((this.checksum>>8)&0xFF);
        head[headLength-4] = (byte)(this.checksum&0xFF);

        return head;
    }

    /*
     * 合成包头和数据域，返回字节流
     */
    public byte[] getSendPacket(){
        // One new array of headLength + dataLength bytes, header first, then data.
        byte[] sendPacket = new byte[this.headLength+this.dataLength];

        // Uses the head stored by the last getHead call; before any call it is the all-zero array
        // made at field initialisation.
        System.arraycopy(head, 0, sendPacket, 0, this.headLength);
        System.arraycopy(data, 0, sendPacket, this.headLength, this.dataLength);

        return sendPacket;
    }

}
