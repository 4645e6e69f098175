package brilara.mozilla.classfile;

/**
 * One exception table row: code between the start and end labels jumps to the handler label when
 * catchType matches.
 */
final class ExceptionTableEntry
{

    ExceptionTableEntry(int startLabel, int endLabel, int handlerLabel, short catchType)
    {
        itsStartLabel = startLabel;
        itsEndLabel = endLabel;
        itsHandlerLabel = handlerLabel;
        itsCatchType = catchType;
    }

    int itsStartLabel;
    int itsEndLabel;
    int itsHandlerLabel;
    short itsCatchType;
}
