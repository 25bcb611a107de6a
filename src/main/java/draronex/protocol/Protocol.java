package draronex.protocol;

import draronex.com.DataArray;
import draronex.com.Frame;

/**
 * Common interface of the bus protocols, holding shared constants. Many values share bits, such as
 * SF_PACK with ENABLE_CAN_2_WIRE and RF_UNPACK_SYSID with SEND_K_DATA_P, so a constant only has
 * meaning in the call it is passed to.
 */
public interface Protocol {
	
	
	/*SETIOPAR value*/
	final int SETIOPAR_NISSAN_OSC = 0x010B;       /* Nissan Oscilloscope Testing */
	final int SETIOPAR_ISO_5V = 	0xC40B;        /* 5 Volts ISO interface */
	final int SETIOPAR_ISO_12V_510 =	0xC508;       /* 12 Volts 510 ohms ISO interface */
	final int SETIOPAR_ISO_12V_1K =	0xC509;       /* 12 Volts 1K ohms ISO interface */
	final int SETIOPAR_ISO_12V_4K7 =	0xC50A;       /* 12 Volts 4K7 ohms ISO interface */
	final int SETIOPAR_ISO_12V_10K =	0xC50B;       /* 12 Volts 10K ohms ISO interface */	
	final int SETIOPAR_ISO_12V_1K_MIT =0xC589; 		/* 12V Mitsubishi 1K ohms interface */
	final int SETIOPAR_ISO_12V_10K_MIT =0xC58B; 		/* 12V Mitsubishi 10K ohms interface */	
	final int SETIOPAR_ISO_12V_LLINE =	0xC549;       /* 12 Volts L-Line interface */	
	final int SETIOPAR_ISO_24V_1K =	0xC609;       /* 24 Volts 1K ohms ISO interface */
	final int SETIOPAR_ISO_24V_4K7 =	0xC60A;       /* 24 Volts 4K7 ohms ISO interface */
	final int SETIOPAR_N12V_510_DTS_L =0xC584; 		/* 12V Nissan 510 ohms DTS interface and L TX mode */
	final int SETIOPAR_N12V_510_DTS_H =	0xC50C;		/* 12V Nissan 510 ohms DTS interface and H TX mode */	
	final int SETIOPAR_N12V_510   =	0xC534;       /* 12V Nissan 510 ohms interface */
	final int SETIOPAR_N12V_510_MIT =	0xC5B4;       /* 12V 510 ohms interface Mitsubishi */	 
	final int SETIOPAR_N12V_10K_DTS_H =	0xC50F;		/* 12V Nissan 10K ohms DTS interface and H TX mode */
	final int SETIOPAR_N12V_10K   =	0xC537;       /* 12V Nissan 10K ohms interface */
	final int SETIOPAR_N12V_10K_MIT =	0xC597;       /* 12V 10K ohms interface Mitsubishi */	 

	
	
	final int CAN_STD_MODE 	= 0x00F1; //CAN标准帧发送模式
	final int CAN_EXT_MODE 	= 0x00F2; //CAN扩展帧发送模式
	final int CAN_RECEIVE_COUNT = 0x0014; //CAN接受报文数目
	/**
	 * RF_UNPACK_SYSID and RF_UNPACK are bit flags combined into the protocol parameter with
	 * SF_PACK and a KWP format. Their bits must not overlap the format values.
	 */
	final int RF_UNPACK_SYSID = 0x2000; //解包系统ID(地址)
	final int RF_UNPACK=0x1000; //解包
	
	final int OBDII_NONE = 0x0000; //无OBDII连接
	final int OBDII_P1 = 0x0004;// Pin 1
	final int OBDII_P10 = 0x000B; // Pin 10
	final int OBDII_P11 = 0x000F;// Pin 11
	final int OBDII_P12 = 0x0008;// Pin 12
	final int OBDII_P13 = 0x000E;// Pin 13
	final int OBDII_P14 = 0x0003;// Pin 14
	final int OBDII_P15 = 0x0009;// Pin 15
	final int OBDII_P2 = 0x000C;// Pin 2
	final int OBDII_P3 = 0x0007;// Pin 3
	final int OBDII_P6 = 0x0001;// Pin 6
	final int OBDII_P7 = 0x0002;// Pin 7
	final int OBDII_P8 = 0x0005;// Pin 8
	final int OBDII_P9 = 0x0006;// Pin 9
	
	final int CAN_BPS_33K3 = 0x010D0278;//CAN总线速度33.3KBPS
	final int CAN_BPS_100K = 0x010D0228;//CAN总线速度100KBPS
	final int CAN_BPS_125K = 0x01080724;//CAN总线速度125KBPS
	final int CAN_BPS_250K = 0x01080712;//CAN总线速度250KBPS
	final int CAN_BPS_500K = 0x01040312;//CAN总线速度500KBPS

	final int	RF_NONE 		= 0x00FD; // no receive
	final int	RF_SINGLE 		= 0x0001; // receive single
	final int	RF_MULT 		= 0x00FC; // receive multiple
	final int	RF_AUTO 		= 0x00FF; // receive automatic
	final int	RF_LOOP 		= 0x00FE; // receive in loop
	final int	DEFAULT 		= 0x0000; // default timings
	final int	SF_PACK 		= 0x0800; // send with packing


	//对应关系
	final int	OP_510 			= 0x0000; // pull up load of 510 Ohm
	final int	OP_1K 			= 0x0001; // pull up load of  1K Ohm
	final int	OP_4K7 			= 0x0002; // pull up load of 4K7 Ohm		
	final int	OP_10K 			= 0x0003; // pull up load of 10K Ohm	
	final int	POSITIVE 		= 0x0008; // positive type ->  BATT
	final int	NEGATIVE 		= 0x0000; // negative type ->  GND

	
	//新的设置参数  PAR
	final int   KWP_ADDR_MODE   = 0x00F6;			/* 	KWP addressable protocol */   
	final int   KWP_PULSE_MODE  = 0x00F7;			/* 	KWP pulsed protocol */
	final int   VPW_MODE  		= 0x00F3;			/* 	GM vpw protocol */
	final int   PWM_MODE  		= 0x00F4;			/* 	Ford pwm protocol	*/
	final int   ISO_MODE 	 	= 0x00F5;			/* 	ISO9141-2 protocol */
	
	//KWP报文格式
	final int   KWP_8X          = 0x0100;
	final int   KWP_80          = 0x0200;
	final int   KWP_XX          = 0x0300;
	final int   KWP_00          = 0x0400;
	final int   KWP_CX          = 0x0500;
	
	//KWP初始化方式
	final int   KWP_ADDR        = 0x0600;
	final int   KWP_PULSE       = 0x0700;
	
		
	final int	RECEIVE_K 		= 0x0000; // receive along K call
	final int	RECEIVE_L 		= 0x0040; 
			
	final int	VOLT_5 			= 0x0000; // 5V Volt setting
	final int	VOLT_12 		= 0x0100; // 12V Volt setting
	final int	VOLT_24 		= 0x0200; // 24V Volt setting
	
	final int	L_ENABLE 		= 0x0000; //使能       复位/激活
	final int	L_DISABLE 		= 0x0010; //锁定       复位/激活
	final int	L_PULL_DOWN 	= 0x0020; //下拉电阻   复位/激活
	final int	L_PULL_NONE 	= 0x0000; //  复位/激活
	
	final int	ENABLE_K_LLINE 	= 0x0000;//使用K或L线 	保持通信链路参数 
	final int	ENABLE_IO89 	= 0x8000;//使用IO8或IO9 	保持通信链路参数

	//message id for CAN BUS
	final int	SCF_ID 			= 0x0000;//SCF的消息标识
	final int	SCF_MASK 		= 0x0080;//SCF的MASK

	final int	DTS_ENABLE  	= 0x0080;//  DTS接口发送
	final int	DTS_DISABLE 	= 0x0000;//  非DTS接口发送
	
	final int	CLK_ENABLE  	= 0x0000;  //保持时钟--不被复位
	final int	CLK_DISABLE 	= 0x0400;  //取消时钟--可被复位

	final int	CA_LINE_IO0 	= 0x0009; //CA_LINE_IO0
	final int	CA_LINE_IO1 	= 0x000F; //CA_LINE_IO1
	final int	CA_LINE_IO2 	= 0x000E; //CA_LINE_IO2
	final int	CA_LINE_IO3 	= 0x0004; //CA_LINE_IO3
	final int	CA_LINE_IO4 	= 0x0005; //CA_LINE_IO4
	final int	CA_LINE_IO5 	= 0x0007; //CA_LINE_IO5
	final int	CA_LINE_IO6 	= 0x0006; //CA_LINE_IO6
	final int	CA_LINE_IO7 	= 0x0002; //CA_LINE_IO7
	final int	CA_LINE_IO8 	= 0x0003; //CA_LINE_IO8
	final int	CA_LINE_IO9 	= 0x0001; //CA_LINE_IO9
	final int	CA_LINE_IO10 	= 0x0008; //CA_LINE_IO10
	final int	CA_LINE_IO11 	= 0x000B; //CA_LINE_IO11	
	final int	CA_LINE_IO12 	= 0x000C; //CA_LINE_IO12
	
	
	//设置CAN总线 
	final int	ENABLE_CAN_1_WIRE  =0x1800;
	final int	ENABLE_CAN_2_WIRE  =0x0800;	
	//设置诊断程序的接收方式
	final int	Receive_P  		= 0x0000;
	final int	Receive_N  		= 0x0004;
	
	//设置诊断程序发送方式 
	final int	SEND_K_DATA_P  	= 0x2000;
	final int	SEND_K_DATA_N  	= 0x0000;

	final int	SEND_L_DATA_PK  = 0x4000;
	final int	SEND_L_DATA_NK  = 0x0000;
	
	//协议类型
	final int	PT_NORMAL 					= 0;
	final int	PT_KWP                     	= 1;		/* 	KWP protocol*/
	final int	PT_ISO                     	= 2;		/* 	ISO protocol*/
	final int	PT_VPW                     	= 3;		/* 	GM VPW protocol */
	final int	PT_PWM                     	= 4;		/* 	Ford PWM protocol */
	final int	PT_BOSCH                   	= 5;		/* 	Bosch protocol */
	final int	PT_CCD                     	= 6;		/* 	Chrysler protocol */
	final int	PT_CAN 			          	= 7;		/* 	CAN protocol */
	final int	PT_VOLVO 					= 8 ;		/* 	Volvo protocol */
	final int	PT_TP20_CAN  				= 9 ;	   
	final int	PT_NISSAN_OLD   			= 16;		//	Nissan Hardware Protocol
	final int	PT_SINGEL_CAN   			= 17 ;		//	SINGLE  CAN
	
	
	//设置接口电平K-L
	final int	DISABLE_IO89 		= 0x0000;
	
	//CAN接口参数
	final int   SETIOPAR_2WAIRE_CAN	= 	0x8C00;
	final int   SETIOPAR_1WAIRE_CAN	= 	0x9C00;
	
	//maximum size of the data sent and received
	final int   MAX_DATA_SIZE   = 20000;
	
	
	
	/**
	 * 获取协议类型
	 * @return
	 */
	public short getProtocolType();
	
	/**
	 * 设置协议参数
	 * @param flag
	 */
	public void setParameter(int flag);
	
	/**
	 * 获取协议参数
	 * @return
	 */
	public int getParameter();
	
	/**
	 * 打包数据
	 * @param data
	 * @return
	 */
	public Frame pack(DataArray data);
	
	/**
	 * 解包数据
	 * @param recvFrame
	 */
	public void unpack(Frame recvFrame);
	
	/**
	 * 进入系统
	 * @return
	 * @throws InterruptedException 
	 */
	public int enterSystem() throws InterruptedException;
	
	/**
	 * 退出系统
	 */
	public void quitSystem(); 
	
	/**
	 * 指定报头过滤器
	 * @param sysID
	 * @return
	 * @throws InterruptedException 
	 */
	public boolean setDiagFilter(Short sysID) throws InterruptedException;
	
	/**
	 * 取消报头过滤器
	 * @return
	 * @throws InterruptedException 
	 */
	public boolean unSetDiagFilter() throws InterruptedException;
}
