// Stand-in for the Feasycom SPP SDK's QuickConnectionParam (not served here): this project only passes it through.
package com.feasycom.bean;

public class QuickConnectionParam {
}
