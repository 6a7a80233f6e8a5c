package com.obnovan.mouse.download;

/**
 * ClassName:DownloadState
 * Description: 下载状态
 */
public enum DownloadState {

    WAIT(1), // 等待
    CONNING(2),
    /**
     * Each constant carries a fixed number from 1 to 9, which getState returns.
     */
    DOWDING(3), // 下载
    FINEISHED(4), // 完成
    PASUE(5), // 暂停
    ERRO(6), // 错误
    DELETE(7), // 删除
    SETTING(8),
    SETERRO(9);

    private int state = 1;

    DownloadState(int s) {
        this.state = s;
    }

    public int getState() {
        return state;
    }
}
