package com.lanmelix;

/**
 * Static JNI bindings; no instance is needed. Return codes as the wrappers in com.mx.garvarel.alg
 * read them: zzInit returns 0 on success. The zzGetTz extractors return 1 on success. zzJudgeISO
 * returns 1 for ISO and 0 otherwise. zzMXSearch_ISO and zzMXSearch_ANSI return a position that
 * callers turn into a 0-based index by subtracting one. The wrappers throw on -10 (algorithm
 * expired) and -2 (zzInit not called). Output arrays are allocated by the caller and filled in
 * place. The wrappers size feature buffers at 1024 bytes for the 256x360 extractors. No array
 * length is checked on the Java side; each array is handed to native code as passed. The wrappers
 * call zzEnd with null and call it only after a zzInit that returned 0.
 */
public class ISOANSI
{
    static{
        // Runs once, when the class is first initialized, so every native method below is bound
        // only after this load. On Android the name maps to libfingerprint-isoansi-lib.so. If that
        // library cannot be loaded, class initialization fails with UnsatisfiedLinkError, and
        // later uses of ISOANSI then fail with NoClassDefFoundError.
        System.loadLibrary("fingerprint-isoansi-lib");
    }

    /**************************************************************************************
     *Function     : zzInit
     *Description  : Initialize
     *Input Param  : obj      上下文
     *				 KeyPath  授权文件路径
     *Output Param : None
     *Return       : 0 成功
     ************************************************************************************/
    public static native int zzInit(Object obj,String KeyPath);


    /**************************************************************************************
     *Function     : zzEnd
     *Description  : 释放资源
     *Input Param  : none
     *Output Param : None
     ************************************************************************************/
    public static native int zzEnd(Object obj);

    /**************************************************************************************
     *Function     : zzGetTz256x360_ISO
     *Description  : 256x360的图像提取ISO格式指纹特征
     *Input Param  : image  图像数据
     *Output Param :	feature  ISO 格式的指纹特征
     *Return       : 1 提取成功， 非1 失败
     ************************************************************************************/
    public static native int zzGetTz256x360_ISO(byte[] image,byte[] feature);

    /**************************************************************************************
     *Function     : zzVerifyFingerPrint_ISO
     *Description  : 比对两枚ISO 格式指纹特征
     *Input Param  : feature1  ISO 格式指纹特征1
     *				 feature2  ISO 格式指纹特征2
     *				 SafeLevel  比对的安全等级
     *Output Param :	无
     ************************************************************************************/
    public static native int zzVerifyFingerPrint_ISO(byte[] feature1,byte[] feature2,int SafeLevel);


    /**************************************************************************************
     *Function     : zzFP_Compress
     *Description  : 对图像进行压缩
     *Input Param  : Original_Image  原始图像数据
     *				 width 图像宽度
     *				 height 图像高度
     *				 BitsPerPixel  图像数据的位图深度
     *				 K 用K值来选定算法
     *Output Param :	Compressed_Image 压缩的图像数据
     ************************************************************************************/
    public static native int zzFP_Compress(byte[] Original_Image, byte[] Compressed_Image, int width, int height, int BitsPerPixel, int K);


    /**************************************************************************************
     *Function     : zzFP_Decompress
     *Description  : 对压缩图像进行解压
     *Input Param  : Compressed_Image       待解压的图像数据
     *				 width               		图像的宽度
     *				 height                    图像的高度
     *				 BitsPerPixel               图像的位图深度
     *Output Param : UnCompressed_Dada 	解压后的图像数据
     ************************************************************************************/
    public static native int zzFP_Decompress(byte[] Compressed_Image, byte[] UnCompressed_Dada, int width, int height, int BitsPerPixel);


    /**************************************************************************************
     *Function     : zzMXSearch_ISO
     *Description  : 指纹搜索
     *Input Param  : feature_mbdat  指纹库数据
     *				 len  指纹库数据长度
     *				 feature  指纹特征
     *Output Param :无
     ************************************************************************************/
    public static native int zzMXSearch_ISO(byte[] feature_mbdat, int len, byte[] feature);


    /**************************************************************************************
     *Function     : zzMXSearch_ANSI
     *Description  : 指纹搜索
     *Input Param  : feature_mbdat  指纹库数据
     *				 len  指纹库数据长度
     *				 feature  指纹特征
     *Output Param :无
     ************************************************************************************/
    public static native int zzMXSearch_ANSI(byte[] feature_mbdat, int len, byte[] feature);


    /**************************************************************************************
     *Function     : zzGetTz256x360_ANSI
     *Description  : 256x360的图像提取ANSI指纹特征
     *Input Param  : image  图像数据
     *Output Param :	feature  ANSI 格式的指纹特征
     *Return       : 1 提取成功， 非1 失败
     ************************************************************************************/
    public static native int zzGetTz256x360_ANSI(byte[] image,byte[] feature);


    /**************************************************************************************
     *Function     : zzVerifyFingerPrint_ANSI
     *Description  : 比对两枚ANSI 格式指纹特征
     *Input Param  : feature1  ANSI 格式指纹特征1
     *				 feature2  ANSI 格式指纹特征2
     *				 level  比对的安全等级
     *Output Param : 无
     ************************************************************************************/
    public static native int zzVerifyFingerPrint_ANSI(byte[] feature1,byte[] feature2,int level);


    /**************************************************************************************
     *Function     : zzGetImageQuality
     *Description  : 获取指纹图像质量
     *Input Param  : image  图像数据
     *Output Param : 无
     ************************************************************************************/
    public static native int zzGetImageQuality(byte[] image);


    /**************************************************************************
     *Function     : zzJudgeISO
     *Description  : 判断是否是ISO格式指纹特征
     *Input Param  : feature 传入的指纹特征
     * 				 nLen
     * 				 nType
     *Output Param : 无
     *Return       : = 1  ISO；=0  non-ISO
     **************************************************************************/
    public static native int zzJudgeISO(byte[] feature, int nLen, int nType);

    /**************************************************************************************
     *Function     : zzVerifyFingerPrintByScore_ISO
     *Description  : 比对两枚ISO 格式指纹特征
     *Input Param  : feature1  ISO 格式指纹特征1
     *				 feature2  ISO 格式指纹特征2
     *				 FAR  比对的安全等级
     *Output Param : 无
     ************************************************************************/
    public static native int zzVerifyFingerPrintByScore_ISO(byte[] feature1,byte[] feature2,int FAR);
    
    
    /**************************************************************************************
     *Function     : zzVerifyFingerPrintByScore_ANSI
     *Description  : 比对两枚ANSI格式指纹特征
     *Input Param  : feature1  ANSI 格式指纹特征1
     *				 feature2  ANSI 格式指纹特征2
     *				 FAR  比对的安全等级
     *Output Param : 无
     ************************************************************************/
    public static native int zzVerifyFingerPrintByScore_ANSI(byte[] feature1,byte[] feature2,int FAR);

    
    /**************************************************************************
     *Function     : zzGetAlgVersion
     *Description  : 获取算法版本
     *Input Param  : 无
     *Output Param : 无
     *Return       : 返回算法版本号
     **************************************************************************/
    public static native String zzGetAlgVersion();

    
    /**************************************************************************************
     *Function     : zzGetTz400x500_ISO
     *Description  : 400x500的图像提取ISO格式指纹特征
     *Input Param  : image  图像数据
     *Output Param :	feature  ISO 格式的指纹特征
     ************************************************************************************/
    public static native int zzGetTz400x500_ISO(byte[] image,byte[] feature);

    
    /**************************************************************************************
     *Function     : zzGetTz400x500_ANSI
     *Description  : 400x500的图像提取ANSI指纹特征
     *Input Param  : image  图像数据
     *Output Param :	feature  ANSI 格式的指纹特征
     ************************************************************************************/
    public static native int zzGetTz400x500_ANSI(byte[] image,byte[] feature);

    
    /**************************************************************************************
     *Function     : zzGetImageQuality400x500
     *Description  : 获取400x500的指纹图像质量
     *Input Param  : image  图像数据
     *				 Imagewidth 图像的宽
     *               Imageheight 图像的高
     *Output Param : 无 
     ************************************************************************/
    public static native int zzGetImageQuality400x500(byte[] image,int Imagewidth,int Imageheight);


    /**************************************************************************
     *Function     : zzChange400x500to256x360
     *Description  : 400x500的指纹图像转换成256*360的图像
     *Input Param  : pInputImage 待转换图像数据
     *Output Param : pOutputImage 转换后的图像数据
     **************************************************************************/
    public static native int zzChange400x500to256x360(byte[] pInputImage,byte[] pOutputImage);


}
